/*
 * Serializable payload pairing a deck id with a new-settings string.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class DeckFsrsSettingsUpdatedPayload(
    val deckId: String,
    val newSettingsJson: String,
)
