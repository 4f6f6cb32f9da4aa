/*
 * Serializable update that pairs a card id with the card's replacement fields, held as a JSON
 * string.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class CardFieldsUpdatedPayload(
    val cardId: String,
    val newFieldsJson: String,
)
