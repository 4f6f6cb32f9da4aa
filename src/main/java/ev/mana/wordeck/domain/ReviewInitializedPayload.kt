/*
 * Serializable payload naming a review, its card and due value; subIndex falls back to 0 when
 * missing from input.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class ReviewInitializedPayload(
    val reviewId: String,
    val cardId: String,
    val subIndex: Int = 0,
    val due: String,
)
