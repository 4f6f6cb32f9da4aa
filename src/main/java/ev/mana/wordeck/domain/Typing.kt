/*
 * Grades typed input against an answer and comma-separated aliases, ignoring case, surrounding
 * spaces and accents: an exact match is CORRECT, a small edit distance CLOSE, otherwise WRONG.
 */
package ev.mana.wordeck.domain

import java.text.Normalizer
import java.util.Locale

object Typing {
    private val COMBINING = Regex("\\p{Mn}+")
    private fun normalize(s: String): String = COMBINING.replace(
        Normalizer.normalize(s.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD), "",
    )

    fun check(input: String, answer: String, aliases: String? = null): TypingMatch {
        val given = normalize(input)
        // Blank aliases, and blank entries after normalizing, are dropped, so an all-blank answer
        // yields WRONG.
        val accepted = (listOf(answer) + (aliases?.split(",") ?: emptyList())).map(::normalize).filter(String::isNotEmpty)
        if (accepted.isEmpty()) return TypingMatch.WRONG
        if (accepted.any { it == given }) return TypingMatch.CORRECT
        val shortest = accepted.minOf(String::length)
        // Tolerance is a fifth of the shortest accepted answer, rounded down but at least 1:
        // length 12 allows 2 edits, length 4 allows 1.
        val maxDistance = maxOf(1, (shortest * 0.20).toInt())
        return if (accepted.any { levenshtein(given, it) <= maxDistance }) TypingMatch.CLOSE else TypingMatch.WRONG
    }

    private fun levenshtein(a: String, b: String): Int {
        val row = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var prev = row[0]
            row[0] = i
            for (j in 1..b.length) {
                val current = row[j]
                // One-row edit distance in which prev carries the diagonal cell from the previous
                // row.
                row[j] = if (a[i - 1] == b[j - 1]) prev else minOf(prev, row[j], row[j - 1]) + 1
                prev = current
            }
        }
        return row[b.length]
    }
}
