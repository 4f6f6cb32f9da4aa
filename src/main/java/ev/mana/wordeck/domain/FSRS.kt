/*
 * Schedules flashcard reviews with the FSRS model, where the public grade method takes a card, a
 * rating and the current instant and returns an updated copy. New, learning and relearning cards
 * go through newState, which first recomputes difficulty and stability via nextDS and nextState,
 * then picks a due time from the minute-based learning steps or falls back to a day interval.
 * Review cards go through reviewState, which computes Hard, Good and Easy outcomes together so
 * their day intervals can be made to increase strictly. Each value derived in init is fixed for
 * the instance's lifetime.
 */
package ev.mana.wordeck.domain

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * FSRS spaced-repetition scheduler. Pure, deterministic math.
 */
class FSRS(settings: FSRSSettings = FSRSSettings()) {

    /**
     * Settings with the weight list normalized to 21 entries, so every formula can index up to
     * w[20].
     */
    private val cfg: FSRSSettings

    // derived from the weights and the requested retention
    private val decay: Double
    private val factor: Double
    /**
     * Scales stability into days; when requestRetention is 0.9 the numerator equals factor, so the
     * modifier is 1 and the interval is about the stability.
     */
    private val intervalModifier: Double

    init {
        val w = when {
            // A 19-entry list is padded with the same two values that end DEFAULT_W; any length
            // other than 19 or 21 is replaced by DEFAULT_W entirely.
            settings.w.size == 19 -> settings.w + listOf(0.0658, 0.1542)
            settings.w.size != 21 -> DEFAULT_W
            else -> settings.w
        }
        cfg = settings.copy(w = w)

        decay = -cfg.w[20]
        // Equals 0.9^(1/decay) - 1, rounded to 8 decimals.
        factor = roundTo(exp(1.0 / decay * ln(0.9)) - 1.0, 8)
        intervalModifier = roundTo(
            (cfg.requestRetention.pow(1.0 / decay) - 1.0) / factor, 8
        )
    }

    /**
     * Works on a copy, so the passed card is not mutated by this method.
     */
    fun grade(card: FSRSCard, rating: FSRSRating, now: Instant): FSRSCard {
        var c = card.copy()
        // Elapsed time counts UTC calendar days, not 24-hour periods; new cards and cards never
        // reviewed get 0.
        val elapsed = if (card.state != FSRSState.NEW && card.lastReview != null)
            dateDiffInDays(card.lastReview!!, now) else 0
        c.lastReview = now
        c.elapsedDays = elapsed
        c.reps += 1
        // The when chooses on the original card's state, because the copy c is about to be
        // modified by the helpers.
        c = when (card.state) {
            FSRSState.NEW       -> newState(c, now, elapsed, rating, FSRSState.LEARNING)
            FSRSState.LEARNING, FSRSState.RELEARNING -> newState(c, now, elapsed, rating, card.state)
            FSRSState.REVIEW    -> reviewState(c, now, rating)
        }
        return c
    }

    // ---- state machine ----
    private fun newState(current: FSRSCard, now: Instant, elapsed: Int, grade: FSRSRating, toState: FSRSState): FSRSCard {
        // nextDS returns a fresh copy, so the learning-step fields are written onto that copy, not
        // onto current.
        val nextCard = nextDS(current, elapsed.toDouble(), grade, null)
        applyLearningSteps(nextCard, current, now, grade, toState)
        return nextCard
    }

    /**
     * Uses the elapsedDays that grade has just set on the copy, along with the stability from
     * before this review.
     */
    private fun reviewState(current: FSRSCard, now: Instant, grade: FSRSRating): FSRSCard {
        val t = current.elapsedDays.toDouble()
        val r = forgettingCurve(t, current.stability)
        // A lapse increments lapses and moves the card into RELEARNING, or into REVIEW when no
        // relearning step applies.
        if (grade == FSRSRating.AGAIN) {
            val nextCard = nextDS(current, t, FSRSRating.AGAIN, r)
            applyLearningSteps(nextCard, current, now, FSRSRating.AGAIN, FSRSState.RELEARNING)
            nextCard.lapses += 1
            return nextCard
        }
        val nextHard = nextDS(current, t, FSRSRating.HARD, r)
        val nextGood = nextDS(current, t, FSRSRating.GOOD, r)
        val nextEasy = nextDS(current, t, FSRSRating.EASY, r)
        // All three candidates get their intervals before one is chosen, because the Good and Easy
        // intervals depend on the Hard and Good ones.
        reviewNextInterval(nextHard, nextGood, nextEasy, now)
        listOf(nextHard, nextGood, nextEasy).forEach {
            it.state = FSRSState.REVIEW
            it.learningSteps = 0
        }
        return when (grade) {
            FSRSRating.HARD -> nextHard
            FSRSRating.GOOD -> nextGood
            FSRSRating.EASY -> nextEasy
            FSRSRating.AGAIN -> nextHard
        }
    }

    private fun nextDS(current: FSRSCard, t: Double, grade: FSRSRating, r: Double?): FSRSCard {
        val (d, s) = nextState(current.difficulty, current.stability, t, grade, r)
        return current.copy(stability = s, difficulty = d)
    }

    private fun reviewNextInterval(nextHard: FSRSCard, nextGood: FSRSCard, nextEasy: FSRSCard, now: Instant) {
        val hIv = nextInterval(nextHard.stability)
        val gIv = nextInterval(nextGood.stability)
        // Example: hIv 5 and gIv 3 give hard 3, good max(3, 4) = 4, and easy at least 5.
        val hard = min(hIv, gIv)
        val good = max(gIv, hard + 1)
        val easy = max(nextInterval(nextEasy.stability), good + 1)
        nextHard.scheduledDays = hard
        nextHard.due = dateScheduler(now, hard, true)
        nextGood.scheduledDays = good
        nextGood.due = dateScheduler(now, good, true)
        nextEasy.scheduledDays = easy
        nextEasy.due = dateScheduler(now, easy, true)
    }

    /**
     * Intervals from learningInfo are in minutes; 1440 minutes and above graduates the card, and 0
     * means no step applies.
     */
    private fun applyLearningSteps(nextCard: FSRSCard, current: FSRSCard, now: Instant, grade: FSRSRating, toState: FSRSState) {
        val (interval, steps) = learningInfo(current.state, current.learningSteps, grade)
        when {
            // Same-day step: the due time is minutes from now and scheduledDays stays 0.
            interval in 1..1439 -> {
                nextCard.learningSteps = steps
                nextCard.scheduledDays = 0
                nextCard.state = toState
                nextCard.due = dateScheduler(now, jsRound(interval.toDouble()).toInt(), false)
            }
            // Example: 2880 minutes gives a due time 2880 minutes ahead and scheduledDays 2.
            interval >= 1440 -> {
                nextCard.state = FSRSState.REVIEW
                nextCard.learningSteps = steps
                nextCard.due = dateScheduler(now, jsRound(interval.toDouble()).toInt(), false)
                nextCard.scheduledDays = floor(interval.toDouble() / 1440).toInt()
            }
            else -> {
                // No step applies, so the card graduates with a day interval derived from
                // stability.
                nextCard.state = FSRSState.REVIEW
                nextCard.learningSteps = 0
                val iv = nextInterval(nextCard.stability)
                nextCard.scheduledDays = iv
                nextCard.due = dateScheduler(now, iv, true)
            }
        }
    }

    /**
     * Returns minutes to wait and the step index to store; (0, 0) tells the caller to use a
     * stability-based interval.
     */
    private fun learningInfo(state: FSRSState, curStep: Int, grade: FSRSRating): Pair<Int, Int> {
        val steps = if (state == FSRSState.RELEARNING || state == FSRSState.REVIEW)
            cfg.relearningSteps else cfg.learningSteps
        val size = steps.size
        // An empty step list, or a stored index past the end, graduates the card.
        if (size == 0 || curStep >= size) return 0 to 0
        // For REVIEW cards only AGAIN selects a relearning step.
        if (state == FSRSState.REVIEW) {
            if (grade != FSRSRating.AGAIN) return 0 to 0
            return stepMinutes(steps[max(0, curStep)]) to 0
        }
        return when (grade) {
            // Example: steps "1m","10m" give (1 + 10) / 2 = 5.5, which rounds to 6; a single "10m"
            // step gives 15. The step index stays unchanged.
            FSRSRating.HARD -> {
                val again = stepMinutes(steps[0])
                val hardInterval = if (size == 1) again * 1.5
                                   else (again + stepMinutes(steps[1])) / 2.0
                jsRound(hardInterval).toInt() to curStep
            }
            // Advances to the next step; at the last step, or when that step parses to 0 minutes,
            // it returns (0, 0) and the card graduates.
            FSRSRating.GOOD -> {
                val second = curStep + 1
                if (second in 0 until size) {
                    val v = stepMinutes(steps[second])
                    if (v != 0) return jsRound(v.toDouble()).toInt() to second
                }
                0 to 0
            }
            FSRSRating.EASY -> 0 to 0
            FSRSRating.AGAIN -> stepMinutes(steps[0]) to 0
        }
    }

    /**
     * Result is at least 1 day and never above maximumInterval.
     */
    private fun nextInterval(stability: Double): Int {
        val newInterval = jsRound(stability * intervalModifier).toInt()
        return min(max(1, newInterval), cfg.maximumInterval)
    }

    // ---- formulas ----
    private fun forgettingCurve(t: Double, s: Double): Double =
        roundTo((1 + factor * t / s).pow(decay), 8)

    /**
     * Reads the weight whose index is the rating's value minus one, and keeps the result at 0.1 or
     * more.
     */
    private fun initStability(g: FSRSRating): Double =
        max(cfg.w[g.value - 1], 0.1)

    private fun initDifficulty(g: FSRSRating): Double =
        roundTo(cfg.w[4] - exp((g.value - 1) * cfg.w[5]) + 1, 8)

    /**
     * A rating whose value is 3 leaves deltaD at zero; lower values raise difficulty and higher
     * values lower it. The result is blended toward the Easy initial difficulty by w[7], then
     * clamped to 1..10.
     */
    private fun nextDifficulty(d: Double, g: FSRSRating): Double {
        val deltaD = -cfg.w[6] * (g.value - 3)
        val meanRev = d + roundTo(deltaD * (10 - d) / 9, 8)
        val initEasy = initDifficulty(FSRSRating.EASY)
        val res = roundTo(cfg.w[7] * initEasy + (1 - cfg.w[7]) * meanRev, 8)
        return clamp(res, 1.0, 10.0)
    }

    /**
     * Multiplies stability by a factor of at least 1 whenever r ≤ 1. The factor grows as recall
     * probability r falls and as difficulty d drops below 11.
     */
    private fun nextRecallStability(d: Double, st: Double, r: Double, g: FSRSRating): Double {
        val hardPenalty = if (g == FSRSRating.HARD) cfg.w[15] else 1.0
        val easyBonus = if (g == FSRSRating.EASY) cfg.w[16] else 1.0
        val factor2 = 1 + exp(cfg.w[8]) *
                (11 - d) *
                st.pow(-cfg.w[9]) *
                (exp((1 - r) * cfg.w[10]) - 1) *
                hardPenalty *
                easyBonus
        val res = st * factor2
        return roundTo(clamp(res, S_MIN, S_MAX), 8)
    }

    /**
     * Stability after a lapse in long-term review, clamped to the S_MIN..S_MAX range.
     */
    private fun nextForgetStability(d: Double, st: Double, r: Double): Double {
        val longTerm = cfg.w[11] * d.pow(-cfg.w[12]) *
                ((st + 1).pow(cfg.w[13]) - 1) *
                exp((1 - r) * cfg.w[14])
        return roundTo(clamp(longTerm, S_MIN, S_MAX), 8)
    }

    private fun nextShortTermStability(st: Double, g: FSRSRating): Double {
        val inc = st.pow(-cfg.w[19]) * exp(cfg.w[17] * (g.value - 3 + cfg.w[18]))
        // Ratings at or above HARD never reduce stability; lower ratings may.
        val factor2 = if (g.value >= FSRSRating.HARD.value) max(inc, 1.0) else inc
        val res = st * factor2
        return roundTo(clamp(res, S_MIN, S_MAX), 8)
    }

    /**
     * Returns (difficulty, stability); r may be supplied so reviewState reuses one retrievability
     * across its four calls.
     */
    private fun nextState(d: Double, st: Double, t: Double, g: FSRSRating, r: Double?): Pair<Double, Double> {
        // Both zero marks an unreviewed card, such as one from FSRSCard.empty, so the initial
        // formulas apply.
        if (d == 0.0 && st == 0.0) {
            return clamp(initDifficulty(g), 1.0, 10.0) to initStability(g)
        }
        val curR = r ?: forgettingCurve(t, st)
        // Same-day reviews (t = 0) use the short-term formula when enableShortTerm is set.
        val nextS = if (t == 0.0 && cfg.enableShortTerm) {
            nextShortTermStability(st, g)
        } else if (g == FSRSRating.AGAIN) {
            val forget = nextForgetStability(d, st, curR)
            // With short-term off the divisor is exp(0) = 1; either way the result is capped at
            // the lapse stability.
            var sinc = st / exp((if (cfg.enableShortTerm) cfg.w[17] else 0.0) *
                                (if (cfg.enableShortTerm) cfg.w[18] else 0.0))
            sinc = roundTo(sinc, 8)
            clamp(sinc, S_MIN, forget)
        } else {
            nextRecallStability(d, st, curR, g)
        }
        val nextD = nextDifficulty(d, g)
        return nextD to nextS
    }

    companion object {
        private const val S_MIN = 0.001
        private const val S_MAX = 36500.0

        // default weights
        val DEFAULT_W = listOf(
            0.212, 1.2931, 2.3065, 8.2956, 6.4133, 0.8334, 3.0194,
            0.001, 1.8722, 0.1666, 0.796, 1.4835, 0.0614, 0.2629,
            1.6483, 0.6014, 1.8729, 0.5425, 0.0912, 0.0658, 0.1542
        )

        // rounds half up: floor(x + 0.5)
        fun jsRound(x: Double): Double = floor(x + 0.5)
        /**
         * Example: roundTo(1.234567891, 8) gives 1.23456789; halves round up, so jsRound(-2.5) is
         * -2.
         */
        fun roundTo(num: Double, decimals: Int): Double {
            val p = 10.0.pow(decimals)
            return jsRound(num * p) / p
        }

        fun clamp(value: Double, lo: Double, hi: Double): Double = min(max(value, lo), hi)

        // step like "10m", "1h" or "1d" in minutes
        fun stepMinutes(step: String): Int {
            // The last character is the unit, so "2d" gives 2880 and "1h" gives 60. An unparsable
            // number counts as 0, and an unknown unit is read as minutes.
            val unit = step.takeLast(1)
            val value = step.dropLast(1).toIntOrNull() ?: 0
            return when (unit) {
                "d" -> value * (24 * 60)
                "h" -> value * 60
                else -> value
            }
        }

        // date helpers (UTC, via kotlinx-datetime)
        fun dateScheduler(now: Instant, t: Int, isDay: Boolean): Instant {
            // Example: t = 2 with isDay true adds 172,800,000 ms.
            val offset = if (isDay) t.toLong() * 86_400_000L else t.toLong() * 60_000L
            return now.plus(offset.toDuration(DurationUnit.MILLISECONDS))
        }

        /**
         * Compares UTC dates only, so 23:59 to 00:01 on the next day counts as 1.
         */
        fun dateDiffInDays(last: Instant, cur: Instant): Int {
            val l = last.toLocalDateTime(TimeZone.UTC).date
            val r = cur.toLocalDateTime(TimeZone.UTC).date
            return l.daysUntil(r)
        }
    }
}
