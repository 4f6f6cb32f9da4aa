/*
 * Holds one review's current scheduling state as mutable fields, so a reader can update the object
 * in place.
 */
package ev.mana.wordeck.domain

/**
 * Every field has a default, so an empty instance starts in state "new" with zero counters and no
 * last review.
 */
data class ReviewProjection(
    var id: String = "",
    var userId: String = "",
    var cardId: String = "",
    var subIndex: Int = 0,
    var state: String = "new",
    var due: String = "",
    var stability: Double = 0.0,
    var difficulty: Double = 0.0,
    var elapsedDays: Double = 0.0,
    var scheduledDays: Double = 0.0,
    var learningSteps: Int = 0,
    var reps: Int = 0,
    var lapses: Int = 0,
    var lastReview: String? = null,
    var prevSnapshotJson: String? = null,
)
