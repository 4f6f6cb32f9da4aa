/*
 * Holds the self-test result: labelled display lines plus one overall pass flag.
 */
package ev.mana.wordeck.android

data class SelfTestReport(val lines: List<Pair<String, String>>, val allOk: Boolean)
