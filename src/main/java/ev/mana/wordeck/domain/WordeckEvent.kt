/*
 * Names the event types of the deck, card and review streams and builds their stream ids.
 */
package ev.mana.wordeck.domain

/**
 * Event-type constants and stream id helpers. Stream ids prefix each
 * aggregate with its kind ("deck:", "card:", "review:").
 */

object WordeckEvent {
    // --- deck aggregate ("deck:<id>")
    const val DECK_CREATED = "DeckCreated"
    const val DECK_RENAMED = "DeckRenamed"
    const val DECK_DESCRIPTION_UPDATED = "DeckDescriptionUpdated"
    const val DECK_CATEGORY_CHANGED = "DeckCategoryChanged"
    const val DECK_COLOR_CHANGED = "DeckColorChanged"
    const val DECK_PUBLISHED = "DeckPublished"
    const val DECK_UNPUBLISHED = "DeckUnpublished"
    const val DECK_ARCHIVED = "DeckArchived"
    const val DECK_UNARCHIVED = "DeckUnarchived"
    const val DECK_FSRS_SETTINGS_UPDATED = "DeckFsrsSettingsUpdated"
    const val DECK_DELETED = "DeckDeleted"
    const val DECK_RESTORED = "DeckRestored"

    // --- card aggregate ("card:<id>")
    const val CARD_CREATED = "CardCreated"
    const val CARD_FIELDS_UPDATED = "CardFieldsUpdated"
    const val CARD_TYPE_CHANGED = "CardTypeChanged"
    const val CARD_TAGS_SET = "CardTagsSet"
    const val CARD_DELETED = "CardDeleted"
    const val CARD_RESTORED = "CardRestored"

    // --- review aggregate ("review:<cardId>__<sub>")
    const val REVIEW_INITIALIZED = "ReviewInitialized"
    const val REVIEW_GRADED = "ReviewGraded"
    const val REVIEW_RESET = "ReviewReset"

    /**
     * Adding the prefix only when absent makes these idempotent, so both "7" and "deck:7" give
     * "deck:7".
     */
    fun deckAggregate(id: String) = if (id.startsWith("deck:")) id else "deck:$id"
    fun cardAggregate(id: String) = if (id.startsWith("card:")) id else "card:$id"
    /**
     * Accepts a card id with or without its prefix and appends the sub index, so ("card:7", 2) and
     * ("7", 2) both give "review:7__2"; one card can own several review streams, one per sub
     * index.
     */
    fun reviewAggregate(cardId: String, subIndex: Int) =
        "review:${cardId.removePrefix("card:")}__${subIndex}"
}
