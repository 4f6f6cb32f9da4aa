/*
 * Runs the FSRS scheduler from a fixed t0 over new, learning, review and relearning cards, then
 * checks the parsing and rounding helpers. Each grade returns a new FSRSCard, and the tests feed
 * one result into the next grade at a chosen time. dueIn measures due from t0, so it is used only
 * for cards graded at t0.
 */
package ev.mana.rules

import ev.mana.wordeck.domain.FSRS
import ev.mana.wordeck.domain.FSRSCard
import ev.mana.wordeck.domain.FSRSRating
import ev.mana.wordeck.domain.FSRSState
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FsrsTest {
    private val fsrs = FSRS()
    private val t0 = Instant.parse("2026-03-01T10:00:00Z")
    private val new = FSRSCard.empty(t0)

    private fun FSRSCard.dueIn() = due - t0

    @Test fun aNewCardEntersLearningByStepsOrGraduatesOnEasy() {
        // Again on a new card starts learning on the 1-minute step and counts one rep.
        val again = fsrs.grade(new, FSRSRating.AGAIN, t0)
        assertEquals(listOf(FSRSState.LEARNING, 1.minutes, 1), listOf(again.state, again.dueIn(), again.reps))
        // Hard waits halfway between the 1m and 10m steps, rounded up: 6 minutes.
        assertEquals(6.minutes, fsrs.grade(new, FSRSRating.HARD, t0).dueIn())
        val good = fsrs.grade(new, FSRSRating.GOOD, t0)
        // Good moves the card to the second learning step, due after 10 minutes.
        assertEquals(listOf(FSRSState.LEARNING, 10.minutes, 1), listOf(good.state, good.dueIn(), good.learningSteps))
        val easy = fsrs.grade(new, FSRSRating.EASY, t0)
        // Easy skips learning. A stability of 8.2956 gives an 8-day interval, due exactly 8 days
        // after t0.
        assertEquals(listOf(FSRSState.REVIEW, 8, 8.days), listOf(easy.state, easy.scheduledDays, easy.dueIn()))
        assertEquals(8.2956, easy.stability, 1e-9)
    }

    @Test fun goodOnTheLastLearningStepGraduatesToReview() {
        val step1 = fsrs.grade(new, FSRSRating.GOOD, t0)
        val later = t0 + 10.minutes
        // The card is graded 10 minutes later, so due is counted from that time and not from t0.
        val graduated = fsrs.grade(step1, FSRSRating.GOOD, later)
        assertEquals(FSRSState.REVIEW, graduated.state)
        assertEquals(0, graduated.learningSteps)
        assertTrue(graduated.scheduledDays >= 1)
        assertEquals(later + graduated.scheduledDays.days, graduated.due)
    }

    @Test fun againInReviewRelearnsAndCountsALapseWhileTheOtherRatingsKeepTheirOrder() {
        val review = fsrs.grade(new, FSRSRating.EASY, t0)
        val at = review.due
        // Again at the due time of a review card counts a lapse and enters relearning on its
        // 10-minute step, with lower stability.
        val lapse = fsrs.grade(review, FSRSRating.AGAIN, at)
        assertEquals(listOf(FSRSState.RELEARNING, 1, 10.minutes), listOf(lapse.state, lapse.lapses, lapse.due - at))
        assertTrue(lapse.stability < review.stability)
        val (hard, good, easy) = listOf(FSRSRating.HARD, FSRSRating.GOOD, FSRSRating.EASY).map { fsrs.grade(review, it, at) }
        // The intervals must keep their order: Hard no longer than Good, and Good shorter than
        // Easy.
        assertTrue(hard.scheduledDays <= good.scheduledDays && good.scheduledDays < easy.scheduledDays)
        assertEquals(listOf(FSRSState.REVIEW, 0), listOf(good.state, good.lapses))
        // Relearning has one 10m step: Good on it returns the card to review.
        val back = fsrs.grade(lapse, FSRSRating.GOOD, at + 10.minutes)
        assertEquals(listOf(FSRSState.REVIEW, 1), listOf(back.state, back.lapses))
    }

    @Test fun stepsAndCalendarDaysAreReadAsWritten() {
        // m, h and d scale to minutes, and an unparsable number gives 0.
        assertEquals(listOf(10, 60, 1440, 0), listOf("10m", "1h", "1d", "xm").map(FSRS::stepMinutes))
        // Two minutes across midnight count as one day, so the result counts calendar days, not
        // elapsed 24-hour spans.
        assertEquals(1, FSRS.dateDiffInDays(Instant.parse("2026-03-01T23:59:00Z"), Instant.parse("2026-03-02T00:01:00Z")))
        // 0.125 is exact in binary, so 0.13 shows that ties round up.
        assertEquals(0.13, FSRS.roundTo(0.125, 2), 0.0)
    }
}
