package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

/**
 * Payload for DeckColorChanged. `newColor` is optional and may be null.
 */
@Serializable
data class DeckColorChangedPayload(val deckId: String, val newColor: String? = null)
