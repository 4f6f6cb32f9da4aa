/*
 * Serializable payload naming a review and its new due value.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class ReviewResetPayload(
    val reviewId: String,
    val newDue: String,
)
