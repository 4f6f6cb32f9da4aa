package ev.mana.wordeck.android.mana

/**
 * One third-party credit entry: what it is, its licence and a link to its terms.
 */
data class ManaCredit(
    /** Section label. */
    val category: String,
    /** Display name of the credited item. */
    val name: String,
    /** Short description of the item, or null. */
    val description: String? = null,
    /** Licence identifier, or null. */
    val license: String? = null,
    /** Link to the upstream licence / source, or null. */
    val url: String? = null,
    /** Why the item is credited, or null. */
    val why: String? = null,
)
