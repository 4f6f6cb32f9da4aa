/*
 * Holds the mutable per-card scheduling state that FSRS.grade copies and updates after each
 * review.
 */
package ev.mana.wordeck.domain

import kotlinx.datetime.Instant

/** The FSRS memory model for one card. */
data class FSRSCard(
    var due: Instant,
    var stability: Double,
    var difficulty: Double,
    var elapsedDays: Int,
    var scheduledDays: Int,
    var learningSteps: Int,
    var reps: Int,
    var lapses: Int,
    var state: FSRSState,
    var lastReview: Instant?
) {
    companion object {
        /**
         * A new card due immediately, with zero difficulty and stability, so FSRS applies its
         * initial formulas.
         */
        fun empty(now: Instant) = FSRSCard(
            due = now, stability = 0.0, difficulty = 0.0, elapsedDays = 0,
            scheduledDays = 0, learningSteps = 0, reps = 0, lapses = 0,
            state = FSRSState.NEW, lastReview = null
        )
    }
}
