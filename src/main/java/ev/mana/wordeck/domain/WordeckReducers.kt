/*
 * Rebuilds the current state of a deck, card or review by folding its stored events, in list
 * order, into a fresh mutable projection. Each public replay function makes an empty accumulator
 * and feeds every event to a private apply function. The apply function picks a branch by event
 * type and copies values from the decoded payload or from the event's own time and attributed
 * user. A payload that fails to decode is skipped, and the replay goes on with the next event.
 * Because later events overwrite earlier ones, callers must pass events oldest first.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Pure folds over an event list. No I/O, no clock, no random. Given the
 * same input they always produce the same output.
 */
object WordeckReducers {

    /** Returns null when the deck was never created. */
    fun replayDeck(events: List<ProjectionEvent>): DeckProjection? {
        // An empty history returns null before any projection is built.
        if (events.isEmpty()) return null
        val acc = DeckProjection()
        for (e in events) applyDeck(acc, e)
        // Only a decoded DECK_CREATED event sets the id. A history whose creation payload never
        // decodes, or that holds only later events, therefore yields null rather than a
        // half-filled deck.
        return if (acc.id.isEmpty()) null else acc
    }

    /**
     * Event types with no branch here leave the accumulator unchanged. Card and review events in
     * the same list are ignored.
     */
    private fun applyDeck(acc: DeckProjection, e: ProjectionEvent) {
        when (e.eventType) {
            // Creation resets every field to its starting value. A repeated DECK_CREATED later in
            // the list wipes earlier renames, publishes and archives. The owner comes from the
            // event's attribution, not from the payload.
            WordeckEvent.DECK_CREATED -> {
                // This return leaves only this event's handling. replayDeck still applies the
                // events that follow.
                val d = decodeOrNull<DeckCreatedPayload>(e.payload) ?: return
                acc.id = d.deckId
                acc.userId = e.attributedToUserId
                acc.name = d.name
                acc.description = d.description
                acc.color = d.color
                acc.category = d.category
                acc.visibility = "private"
                acc.license = null
                acc.fsrsSettingsJson = "{}"
                acc.archivedAt = null
                acc.publishedAt = null
                acc.deletedAt = null
            }
            WordeckEvent.DECK_RENAMED -> {
                decodeOrNull<DeckRenamedPayload>(e.payload)?.let { acc.name = it.newName }
            }
            WordeckEvent.DECK_DESCRIPTION_UPDATED -> {
                decodeOrNull<DeckDescriptionUpdatedPayload>(e.payload)?.let { acc.description = it.newDescription }
            }
            WordeckEvent.DECK_COLOR_CHANGED -> {
                decodeOrNull<DeckColorChangedPayload>(e.payload)?.let { acc.color = it.newColor }
            }
            WordeckEvent.DECK_CATEGORY_CHANGED -> {
                decodeOrNull<DeckCategoryChangedPayload>(e.payload)?.let { acc.category = it.newCategory }
            }
            WordeckEvent.DECK_FSRS_SETTINGS_UPDATED -> {
                decodeOrNull<DeckFsrsSettingsUpdatedPayload>(e.payload)?.let { acc.fsrsSettingsJson = it.newSettingsJson }
            }
            // The publish time is the event's occurredAt, not a payload value. A later publish
            // moves it forward.
            WordeckEvent.DECK_PUBLISHED -> {
                decodeOrNull<DeckPublishedPayload>(e.payload)?.let {
                    acc.visibility = it.visibility
                    acc.license = it.license
                    acc.publishedAt = e.occurredAt
                }
            }
            // The license stays as it was after unpublishing. Only visibility and publishedAt
            // revert.
            WordeckEvent.DECK_UNPUBLISHED -> {
                acc.visibility = "private"
                acc.publishedAt = null
            }
            // These four branches need no payload. For example, created, then archived at time t1,
            // then unarchived ends with archivedAt null. A deleted deck is still returned, with
            // deletedAt set.
            WordeckEvent.DECK_ARCHIVED -> acc.archivedAt = e.occurredAt
            WordeckEvent.DECK_UNARCHIVED -> acc.archivedAt = null
            WordeckEvent.DECK_DELETED -> acc.deletedAt = e.occurredAt
            WordeckEvent.DECK_RESTORED -> acc.deletedAt = null
        }
    }

    /**
     * Follows the same empty-list and missing-id rules as replayDeck.
     */
    fun replayCard(events: List<ProjectionEvent>): CardProjection? {
        if (events.isEmpty()) return null
        val acc = CardProjection()
        for (e in events) applyCard(acc, e)
        return if (acc.id.isEmpty()) null else acc
    }

    private fun applyCard(acc: CardProjection, e: ProjectionEvent) {
        when (e.eventType) {
            // The owning deck is fixed here. No other card event changes deckId.
            WordeckEvent.CARD_CREATED -> {
                val d = decodeOrNull<CardCreatedPayload>(e.payload) ?: return
                acc.id = d.cardId
                acc.userId = e.attributedToUserId
                acc.deckId = d.deckId
                acc.type = d.type
                acc.fieldsJson = d.fieldsJson
                acc.tags = d.tags
                acc.deletedAt = null
            }
            WordeckEvent.CARD_FIELDS_UPDATED -> {
                decodeOrNull<CardFieldsUpdatedPayload>(e.payload)?.let { acc.fieldsJson = it.newFieldsJson }
            }
            // Type and fields are replaced together, so the fields always match the type set by
            // the same event.
            WordeckEvent.CARD_TYPE_CHANGED -> {
                decodeOrNull<CardTypeChangedPayload>(e.payload)?.let {
                    acc.type = it.newType
                    acc.fieldsJson = it.newFieldsJson
                }
            }
            WordeckEvent.CARD_TAGS_SET -> {
                decodeOrNull<CardTagsSetPayload>(e.payload)?.let { acc.tags = it.tags }
            }
            // A deleted card is still returned, with deletedAt set, and a restore clears it.
            WordeckEvent.CARD_DELETED -> acc.deletedAt = e.occurredAt
            WordeckEvent.CARD_RESTORED -> acc.deletedAt = null
        }
    }

    /**
     * Follows the same empty-list and missing-id rules as replayDeck.
     */
    fun replayReview(events: List<ProjectionEvent>): ReviewProjection? {
        if (events.isEmpty()) return null
        val acc = ReviewProjection()
        for (e in events) applyReview(acc, e)
        return if (acc.id.isEmpty()) null else acc
    }

    private fun applyReview(acc: ReviewProjection, e: ProjectionEvent) {
        when (e.eventType) {
            // The scheduling numbers start at zero and the state starts as new. Only the due time
            // comes from the payload.
            WordeckEvent.REVIEW_INITIALIZED -> {
                val d = decodeOrNull<ReviewInitializedPayload>(e.payload) ?: return
                acc.id = d.reviewId
                acc.userId = e.attributedToUserId
                acc.cardId = d.cardId
                acc.subIndex = d.subIndex
                acc.state = "new"
                acc.due = d.due
                acc.stability = 0.0
                acc.difficulty = 0.0
                acc.elapsedDays = 0.0
                acc.scheduledDays = 0.0
                acc.learningSteps = 0
                acc.reps = 0
                acc.lapses = 0
                acc.lastReview = null
                acc.prevSnapshotJson = null
            }
            // The grading payload carries the scheduler's results, and they are copied whole, not
            // computed here. lastReview is the event time, and prevSnapshotJson holds whatever
            // earlier state the payload includes.
            WordeckEvent.REVIEW_GRADED -> {
                decodeOrNull<ReviewGradedPayload>(e.payload)?.let {
                    acc.state = it.newState
                    acc.due = it.newDue
                    acc.stability = it.newStability
                    acc.difficulty = it.newDifficulty
                    acc.elapsedDays = it.newElapsedDays
                    acc.scheduledDays = it.newScheduledDays
                    acc.learningSteps = it.newLearningSteps
                    acc.reps = it.newReps
                    acc.lapses = it.newLapses
                    acc.lastReview = e.occurredAt
                    acc.prevSnapshotJson = it.prevSnapshotJson
                }
            }
            // A reset clears the scheduling progress but keeps id, userId, cardId and subIndex.
            // The review stays attached to the same card.
            WordeckEvent.REVIEW_RESET -> {
                decodeOrNull<ReviewResetPayload>(e.payload)?.let {
                    acc.state = "new"
                    acc.due = it.newDue
                    acc.stability = 0.0
                    acc.difficulty = 0.0
                    acc.elapsedDays = 0.0
                    acc.scheduledDays = 0.0
                    acc.learningSteps = 0
                    acc.reps = 0
                    acc.lapses = 0
                    acc.lastReview = null
                    acc.prevSnapshotJson = null
                }
            }
        }
    }

    /** Decodes a payload, yielding null when it doesn't match the expected shape. */
    private inline fun <reified T> decodeOrNull(payload: JsonElement): T? =
        runCatching { wordeckJson.decodeFromJsonElement<T>(payload) }.getOrNull()
}
