package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

/** Payload describing a graded review and the resulting scheduling state. */
@Serializable
data class ReviewGradedPayload(
    val reviewId: String,
    val rating: String,
    val newState: String,
    val newDue: String,
    val newStability: Double,
    val newDifficulty: Double,
    val newElapsedDays: Double,
    val newScheduledDays: Double,
    val newLearningSteps: Int = 0,
    val newReps: Int,
    val newLapses: Int,
    /** Null when absent from the serialized form. */
    val prevSnapshotJson: String? = null,
)
