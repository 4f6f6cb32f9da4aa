/*
 * Holds a card's current state in mutable fields that all default to empty values.
 */
package ev.mana.wordeck.domain

data class CardProjection(
    var id: String = "",
    var userId: String = "",
    var deckId: String = "",
    var type: String = "",
    var fieldsJson: String = "{}",
    var tags: List<String> = emptyList(),
    var deletedAt: String? = null,
) {
    /**
     * Deletion depends only on deletedAt being non-null.
     */
    val isDeleted: Boolean get() = deletedAt != null
}
