/*
 * Serializable payload that carries a card id together with a new type and a fields string.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class CardTypeChangedPayload(val cardId: String, val newType: String, val newFieldsJson: String)
