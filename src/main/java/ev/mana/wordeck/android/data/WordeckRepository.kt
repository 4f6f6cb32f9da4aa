package ev.mana.wordeck.android.data

import ev.mana.eventsync.core.EventEnvelope
import ev.mana.eventsync.core.Ulid
import ev.mana.eventsync.engine.EventSyncEngine
import ev.mana.wordeck.domain.CardCreatedPayload
import ev.mana.wordeck.domain.CardFieldsUpdatedPayload
import ev.mana.wordeck.domain.CardIdPayload
import ev.mana.wordeck.domain.CardProjection
import ev.mana.wordeck.domain.CardTypeChangedPayload
import ev.mana.wordeck.domain.Cloze
import ev.mana.wordeck.domain.DeckCategoryChangedPayload
import ev.mana.wordeck.domain.DeckColorChangedPayload
import ev.mana.wordeck.domain.DeckCreatedPayload
import ev.mana.wordeck.domain.DeckDescriptionUpdatedPayload
import ev.mana.wordeck.domain.DeckIdPayload
import ev.mana.wordeck.domain.DeckProjection
import ev.mana.wordeck.domain.DeckPublishedPayload
import ev.mana.wordeck.domain.DeckRenamedPayload
import ev.mana.wordeck.domain.FSRS
import ev.mana.wordeck.domain.FSRSCard
import ev.mana.wordeck.domain.FSRSRating
import ev.mana.wordeck.domain.FSRSState
import ev.mana.wordeck.domain.ProjectionEvent
import ev.mana.wordeck.domain.ReviewGradedPayload
import ev.mana.wordeck.domain.ReviewInitializedPayload
import ev.mana.wordeck.domain.WordeckEvent
import ev.mana.wordeck.domain.WordeckReducers
import ev.mana.wordeck.domain.wordeckJson
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Thin, stateless facade over the shared [EventSyncEngine]: read-model queries
 * (list/get) replay the events, write operations (create/update/delete)
 * append an envelope.
 */
class WordeckRepository(private val engine: EventSyncEngine) {

    private fun EventEnvelope.toProjectionEvent(): ProjectionEvent = ProjectionEvent(
        eventType = eventType,
        attributedToUserId = attributedToUserId,
        occurredAt = occurredAt,
        payload = payload,
    )

    private suspend fun projEvents(aggregateId: String): List<ProjectionEvent> =
        engine.eventsForAggregate(aggregateId).map { it.toProjectionEvent() }

    private suspend inline fun <reified T : Any> emit(
        aggregate: String,
        type: String,
        payload: T,
    ) {
        // The type parameter is reified so the serializer for T can be looked up at the call site.
        val payloadJson = wordeckJson.encodeToJsonElement(payload)
        val envelope = engine.makeEnvelope(aggregate, type, payloadJson)
        engine.emit(envelope)
    }

    // The store keeps field maps JSON-encoded; parse them back to a Map.
    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())

    /**
     * Malformed or non-string-valued JSON gives an empty map. A cloze card then still counts one
     * slot.
     */
    fun parseFields(json: String): Map<String, String> =
        runCatching { wordeckJson.decodeFromString(mapSerializer, json) }.getOrElse { emptyMap() }

    /** How many face-slots a card of [type] owns. Cloze reads its `text`: one
     *  slot per cloze, but at least one. */
    private fun subIndexCount(type: String, fields: Map<String, String>): Int = when (type) {
        "basic-reverse" -> 2
        "cloze" -> maxOf(1, Cloze.subIndexCount(fields["text"].orEmpty()))
        else -> 1
    }

    /**
     * Up to [count] distractor answers for a multiple-choice card — other
     * cards' answers from the same deck, deduped and shuffled. May be fewer (or
     * none) when the deck has few cards.
     */
    suspend fun distractors(deckId: String, cardId: String, count: Int = 3): List<String> =
        listCards(deckId)
            .filter { it.id != cardId }
            .mapNotNull {
                // "answer" is preferred over "back". Cards with neither contribute nothing.
                val f = parseFields(it.fieldsJson)
                f["answer"] ?: f["back"]
            }
            .distinct()
            .shuffled()
            .take(count)

    // Listings join event streams per aggregate.

    suspend fun listDecks(): List<DeckProjection> =
        engine.eventsForAggregatePrefix("deck")
            .mapNotNull { (_, events) -> WordeckReducers.replayDeck(events.map { it.toProjectionEvent() }) }
            .filter { !it.isDeleted && !it.isArchived }
            .sortedBy { it.name.lowercase() }

    /**
     * Imports [csvText] as a new deck named [deckName] (or "CSV-Import" when blank) with one card
     * per row that [CsvImport] parses, each with its review slots. [CsvImport] reads the front from
     * column 0, the back from column 1 (the dialog's [fieldMap]) and the type from column 2, and
     * drops a recognised header row ([skipHeader]). Returns the new deck's id.
     */
    suspend fun importCsv(
        deckName: String,
        csvText: String,
        fieldMap: Map<String, Int> = mapOf("back" to 1),
        skipHeader: Boolean = true,
    ): String {
        val deckId = createDeck(deckName.trim().ifBlank { "CSV-Import" })
        for (row in CsvImport.parse(csvText)) createCard(deckId, row.type, CsvImport.fieldsFor(row))
        return deckId
    }

    suspend fun createDeck(
        name: String,
        description: String? = null,
        color: String? = null,
        category: String? = null,
    ): String {
        // The id is created before emitting so it can be returned and used right away as the
        // aggregate key.
        val deckId = Ulid.generate()
        emit(
            WordeckEvent.deckAggregate(deckId),
            WordeckEvent.DECK_CREATED,
            DeckCreatedPayload(
                deckId = deckId, name = name,
                description = description?.takeIf { it.isNotBlank() },
                color = color, category = category,
            ),
        )
        return deckId
    }

    suspend fun renameDeck(deckId: String, newName: String) {
        emit(
            WordeckEvent.deckAggregate(deckId),
            WordeckEvent.DECK_RENAMED,
            DeckRenamedPayload(deckId, newName),
        )
    }

    /**
     * Patch a deck's metadata — emits one event per field that actually
     * changed. A blank description clears it.
     */
    suspend fun updateDeck(
        deckId: String,
        name: String,
        description: String?,
        color: String?,
        category: String?,
    ) {
        // Returns silently when deck() finds nothing. Since deck() goes through listDecks(), that
        // includes archived and deleted decks, so editing an archived deck emits no events.
        val cur = deck(deckId) ?: return
        val agg = WordeckEvent.deckAggregate(deckId)
        // A blank name is ignored, so a deck is never renamed to blank here.
        if (name.isNotBlank() && name != cur.name) {
            emit(agg, WordeckEvent.DECK_RENAMED, DeckRenamedPayload(deckId, name))
        }
        // A blank description is turned into null before comparing, so blank input against a null
        // description emits nothing.
        val desc = description?.takeIf { it.isNotBlank() }
        if (desc != cur.description) {
            emit(agg, WordeckEvent.DECK_DESCRIPTION_UPDATED, DeckDescriptionUpdatedPayload(deckId, desc))
        }
        // Color and category are compared as given, so an empty string against null still emits a
        // change.
        if (color != cur.color) {
            emit(agg, WordeckEvent.DECK_COLOR_CHANGED, DeckColorChangedPayload(deckId, color))
        }
        if (category != cur.category) {
            emit(agg, WordeckEvent.DECK_CATEGORY_CHANGED, DeckCategoryChangedPayload(deckId, category))
        }
    }

    /**
     * Set a deck's visibility tier, emitting `DeckPublished` (with the given
     * license) or `DeckUnpublished`. No-op when the tier is unchanged.
     */
    suspend fun setVisibility(deckId: String, visibility: String, license: String? = "personal-use") {
        // Archived or deleted decks are not found by deck(), so their visibility cannot be changed
        // here.
        val cur = deck(deckId) ?: return
        if (cur.visibility == visibility) return
        val agg = WordeckEvent.deckAggregate(deckId)
        // Only "private" unpublishes. Any other tier string is published with the license, which
        // may be null.
        if (visibility == "private") {
            emit(agg, WordeckEvent.DECK_UNPUBLISHED, DeckIdPayload(deckId))
        } else {
            emit(agg, WordeckEvent.DECK_PUBLISHED, DeckPublishedPayload(deckId, visibility, license))
        }
    }

    /**
     * Emits even when the deck is already in the requested state, since no current state is read.
     */
    suspend fun setArchived(deckId: String, archived: Boolean) {
        emit(
            WordeckEvent.deckAggregate(deckId),
            if (archived) WordeckEvent.DECK_ARCHIVED else WordeckEvent.DECK_UNARCHIVED,
            DeckIdPayload(deckId),
        )
    }

    suspend fun deleteDeck(deckId: String) {
        emit(WordeckEvent.deckAggregate(deckId), WordeckEvent.DECK_DELETED, DeckIdPayload(deckId))
    }

    suspend fun deleteCard(cardId: String) {
        emit(WordeckEvent.cardAggregate(cardId), WordeckEvent.CARD_DELETED, CardIdPayload(cardId))
    }

    /**
     * Replays every card aggregate across all decks, then keeps this deck's non-deleted cards.
     */
    suspend fun listCards(deckId: String): List<CardProjection> =
        engine.eventsForAggregatePrefix("card")
            .mapNotNull { (_, events) -> WordeckReducers.replayCard(events.map { it.toProjectionEvent() }) }
            .filter { it.deckId == deckId && !it.isDeleted }

    /**
     * Replays every deck aggregate to find one. Archived and deleted decks are filtered out and
     * give null.
     */
    suspend fun deck(deckId: String): DeckProjection? =
        listDecks().find { it.id == deckId }

    /**
     * Replays only this card's aggregate. A deleted card gives null.
     */
    suspend fun card(cardId: String): CardProjection? =
        WordeckReducers.replayCard(projEvents(WordeckEvent.cardAggregate(cardId)))?.takeIf { !it.isDeleted }

    suspend fun cardCount(deckId: String): Int = listCards(deckId).size

    suspend fun updateCardFields(cardId: String, fields: Map<String, String>) {
        emit(
            WordeckEvent.cardAggregate(cardId),
            WordeckEvent.CARD_FIELDS_UPDATED,
            CardFieldsUpdatedPayload(cardId, wordeckJson.encodeToString(mapSerializer, fields)),
        )
    }

    /**
     * Re-type a card, then stamp a review slot for every sub-index the new
     * type owns that has no scheduler row yet; already-stamped slots are left
     * untouched.
     */
    suspend fun changeCardType(cardId: String, newType: String, fields: Map<String, String>) {
        emit(
            WordeckEvent.cardAggregate(cardId),
            WordeckEvent.CARD_TYPE_CHANGED,
            CardTypeChangedPayload(cardId, newType, wordeckJson.encodeToString(mapSerializer, fields)),
        )
        val slots = subIndexCount(newType, fields)
        // One timestamp is shared by all slots stamped in this call.
        val now = Clock.System.now().toString()
        for (subIndex in 0 until slots) {
            val aggregateId = WordeckEvent.reviewAggregate(cardId, subIndex)
            // A slot that already has a scheduler row keeps its review history. Slots beyond the
            // new count are not removed, only no longer counted.
            if (WordeckReducers.replayReview(projEvents(aggregateId)) != null) continue
            emit(
                aggregateId,
                WordeckEvent.REVIEW_INITIALIZED,
                ReviewInitializedPayload(
                    reviewId = Ulid.generate(),
                    cardId = cardId,
                    subIndex = subIndex,
                    due = now,
                ),
            )
        }
    }

    /**
     * Create a card and stamp its review-scheduler rows for every sub-index the
     * type owns (one for most; two — forward + reverse — for basic-reverse;
     * one per cloze for cloze cards), so each face enters FSRS in the `new`
     * state.
     */
    suspend fun createCard(deckId: String, type: String, fields: Map<String, String>): String {
        val cardId = Ulid.generate()
        emit(
            WordeckEvent.cardAggregate(cardId),
            WordeckEvent.CARD_CREATED,
            CardCreatedPayload(
                cardId = cardId, deckId = deckId, type = type,
                fieldsJson = wordeckJson.encodeToString(mapSerializer, fields),
            ),
        )
        // One timestamp is shared by all slots stamped in this call.
        val now = Clock.System.now().toString()
        // The card id is new, so no review row can exist yet and every slot is stamped without
        // checking.
        for (idx in 0 until subIndexCount(type, fields)) {
            emit(
                WordeckEvent.reviewAggregate(cardId, idx),
                WordeckEvent.REVIEW_INITIALIZED,
                ReviewInitializedPayload(
                    reviewId = Ulid.generate(),
                    cardId = cardId,
                    subIndex = idx,
                    due = now,
                ),
            )
        }
        return cardId
    }

    // —— Study / FSRS ——————————————————————————————————————————————————

    /**
     * The review-due queue. Each card yields one [DueCard] per review slot due
     * by [now]: usually one face, or two for a basic-reverse card.
     */
    suspend fun dueCards(deckId: String, now: Instant = Clock.System.now()): List<DueCard> {
        val nowIso = now.toString()
        val out = mutableListOf<DueCard>()
        for (card in listCards(deckId)) {
            // The slot count comes from the card's current fields, not from existing rows. A cloze
            // slot added by a later edit gets its row from changeCardType, which the editor calls.
            val slots = subIndexCount(card.type, parseFields(card.fieldsJson))
            for (idx in 0 until slots) {
                val review = WordeckReducers.replayReview(
                    engine.eventsForAggregate(WordeckEvent.reviewAggregate(card.id, idx))
                        .map { it.toProjectionEvent() },
                )
                // A missing row or a missing due date is treated as due.
                val due = review?.due
                if (due == null || due <= nowIso) {
                    out += DueCard(card, idx, review)
                }
            }
        }
        return out
    }

    /** Due-card-tab count (per slot, matching [dueCards]). */
    suspend fun dueCount(deckId: String): Int = dueCards(deckId).size

    /** The decks that have due slots, each with its due count, for the study tab. */
    suspend fun dueDecks(): List<DueDeckRow> =
        listDecks().map { DueDeckRow(it, dueCount(it.id)) }.filter { it.due > 0 }

    /** Every due slot across all decks (per slot). */
    suspend fun dueCardsAll(now: Instant = Clock.System.now()): List<DueCard> =
        listDecks().flatMap { dueCards(it.id, now) }

    /**
     * Grade a card's review slot: replay its [subIndex] scheduler row into an
     * [FSRSCard], run the FSRS engine, and append a `ReviewGraded` event
     * carrying the next state. A missing due date seeds from [now]; a slot
     * without a scheduler row is not graded and yields false.
     */
    suspend fun gradeReview(cardId: String, subIndex: Int, rating: FSRSRating, now: Instant = Clock.System.now()): Boolean {
        val aggregateId = WordeckEvent.reviewAggregate(cardId, subIndex)
        // Without a scheduler row nothing is emitted, so the caller learns of the skip only
        // through the false result.
        val cur = WordeckReducers.replayReview(projEvents(aggregateId)) ?: return false
        // Elapsed and scheduled days are stored as doubles and truncated here, so 2.9 becomes 2.
        // They are written back as doubles.
        val current = FSRSCard(
            due = parseInstant(cur.due) ?: now,
            stability = cur.stability,
            difficulty = cur.difficulty,
            elapsedDays = cur.elapsedDays.toInt(),
            scheduledDays = cur.scheduledDays.toInt(),
            learningSteps = cur.learningSteps,
            reps = cur.reps,
            lapses = cur.lapses,
            state = fsrsState(cur.state),
            lastReview = parseInstant(cur.lastReview),
        )
        val graded = FSRS().grade(current, rating, now)
        // The rating is sent as its enum name in lower case, and the state as its wire name.
        emit(
            aggregateId,
            WordeckEvent.REVIEW_GRADED,
            ReviewGradedPayload(
                cur.id,
                rating.name.lowercase(),
                graded.state.wireName,
                graded.due.toString(),
                graded.stability,
                graded.difficulty,
                graded.elapsedDays.toDouble(),
                graded.scheduledDays.toDouble(),
                graded.learningSteps,
                graded.reps,
                graded.lapses,
            ),
        )
        return true
    }

    /**
     * Null or unparsable text gives null. For due, the caller then falls back to now.
     */
    private fun parseInstant(iso: String?): Instant? =
        iso?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /**
     * Any unrecognized state string, including an empty one, is treated as NEW.
     */
    private fun fsrsState(raw: String): FSRSState = when (raw) {
        "learning" -> FSRSState.LEARNING
        "review" -> FSRSState.REVIEW
        "relearning" -> FSRSState.RELEARNING
        else -> FSRSState.NEW
    }
}
