/*
 * Serializable card: a type string plus named text fields, empty when absent from the input.
 */
package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceCard(
    val type: String,
    val fields: Map<String, String> = emptyMap(),
)
