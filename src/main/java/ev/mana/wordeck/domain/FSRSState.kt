/*
 * Lists the four card states, each with an integer code from 0 to 3.
 */
package ev.mana.wordeck.domain

enum class FSRSState(val value: Int) {
    NEW(0),
    LEARNING(1),
    REVIEW(2),
    RELEARNING(3);

    /**
     * Maps each state to its lowercase text name; the when covers every constant, so it needs no
     * else branch.
     */
    val wireName: String
        get() = when (this) {
            NEW -> "new"
            LEARNING -> "learning"
            REVIEW -> "review"
            RELEARNING -> "relearning"
        }
}
