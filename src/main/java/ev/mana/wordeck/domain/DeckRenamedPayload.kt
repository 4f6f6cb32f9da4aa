/*
 * Serializable record pairing a deck id with a new name string.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class DeckRenamedPayload(
    val deckId: String,
    val newName: String,
)
