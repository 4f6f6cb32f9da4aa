/*
 * Bundles scheduler parameters with defaults; weights come from FSRS.DEFAULT_W and step lists hold
 * strings such as "1m".
 */
package ev.mana.wordeck.domain

data class FSRSSettings(
    val requestRetention: Double = 0.9,
    val maximumInterval: Int = 36500,
    val w: List<Double> = FSRS.DEFAULT_W,
    val enableShortTerm: Boolean = true,
    val learningSteps: List<String> = listOf("1m", "10m"),
    val relearningSteps: List<String> = listOf("10m"),
)
