/*
 * Lists the four review answer grades, each carrying an integer code from 1 to 4.
 */
package ev.mana.wordeck.domain

enum class FSRSRating(val value: Int) {
    AGAIN(1),
    HARD(2),
    GOOD(3),
    EASY(4),
}
