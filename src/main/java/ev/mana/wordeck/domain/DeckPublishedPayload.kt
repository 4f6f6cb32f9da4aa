/*
 * Serializable record of a deck id, visibility and nullable license, encoded through
 * kotlinx.serialization.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class DeckPublishedPayload(
    val deckId: String,
    val visibility: String,
    val license: String?,
)
