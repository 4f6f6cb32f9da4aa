/*
 * Serializable description change for one deck; newDescription defaults to null when omitted.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class DeckDescriptionUpdatedPayload(
    val deckId: String,
    val newDescription: String? = null
)
