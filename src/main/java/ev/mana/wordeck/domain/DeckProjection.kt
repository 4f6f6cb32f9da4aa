/*
 * Every property has a default, so an instance can start empty and be filled in field by field.
 */
package ev.mana.wordeck.domain

/**
 * Projection of a deck's current state. Mutable.
 */
data class DeckProjection(
    var id: String = "",
    var userId: String = "",
    var name: String = "",
    var description: String? = null,
    var color: String? = null,
    var category: String? = null,
    var visibility: String = "private",
    var license: String? = null,
    var fsrsSettingsJson: String = "{}",
    var archivedAt: String? = null,
    var publishedAt: String? = null,
    var deletedAt: String? = null,
) {
    /**
     * Status comes only from non-null timestamps, so a deck can be archived and deleted at once.
     */
    val isDeleted: Boolean get() = deletedAt != null
    val isArchived: Boolean get() = archivedAt != null
}
