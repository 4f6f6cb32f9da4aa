/*
 * Serializable payload that carries a single card id and nothing else.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class CardIdPayload(
    val cardId: String,
)
