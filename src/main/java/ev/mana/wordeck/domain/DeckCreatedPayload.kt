/*
 * Serializable deck-creation record; description, color and category are optional and default to
 * null.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class DeckCreatedPayload(
    val deckId: String,
    val name: String,
    val description: String? = null,
    val color: String? = null,
    val category: String? = null
)
