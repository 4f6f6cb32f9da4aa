/*
 * Serializable data for a newly created card; its fields stay one raw JSON string, and missing
 * tags decode as an empty list.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class CardCreatedPayload(
    val cardId: String,
    val deckId: String,
    val type: String,
    val fieldsJson: String,
    val tags: List<String> = emptyList(),
)
