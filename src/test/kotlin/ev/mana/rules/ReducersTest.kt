/*
 * Replays lists of ProjectionEvents through WordeckReducers into deck, card and review state, in
 * list order. Unknown and malformed events are skipped without failing, and a stream with no valid
 * creation yields null. The ev helper stamps each event one second after the previous one, so the
 * timestamps show which event set a field.
 */
package ev.mana.rules

import ev.mana.wordeck.domain.ProjectionEvent
import ev.mana.wordeck.domain.WordeckReducers
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReducersTest {
    /**
     * Starts at 0 for each test instance. Only single-digit seconds stay well-formed, so a test
     * may create at most ten events.
     */
    private var clock = 0
    private fun ev(type: String, payload: String, user: String = "u1") =
        ProjectionEvent(type, user, "2026-01-01T00:00:0${clock++}Z", Json.parseToJsonElement(payload))

    @Test fun aDeckFoldsItsEventsInOrderAndSkipsUnknownOrMalformedOnes() {
        // The events get seconds 0 to 9 in this order. The rename without newName at 3 and the
        // unknown type at 8 must change nothing.
        val deck = WordeckReducers.replayDeck(listOf(
            ev("DeckRenamed", """{"deckId":"d","newName":"vorher"}"""),
            ev("DeckCreated", """{"deckId":"d","name":"Alt","color":"#fff"}"""),
            ev("DeckRenamed", """{"deckId":"d","newName":"Neu"}"""),
            ev("DeckRenamed", """{"deckId":"d"}"""),
            ev("DeckCategoryChanged", """{"deckId":"d","newCategory":"math"}"""),
            ev("DeckPublished", """{"deckId":"d","visibility":"public","license":"CC0"}"""),
            ev("DeckUnpublished", "{}"),
            ev("DeckArchived", "{}"),
            ev("DeckSomethingElse", "{}"),
            ev("DeckDeleted", "{}"),
        ))!!
        // userId comes from the envelope's user. Unpublishing resets visibility to private but
        // keeps the license.
        assertEquals(listOf("d", "u1", "Neu", "#fff", "math", "private", "CC0"),
            listOf(deck.id, deck.userId, deck.name, deck.color, deck.category, deck.visibility, deck.license))
        // Unpublishing clears publishedAt. Archived and deleted take the envelope times of their
        // events, seconds 7 and 9.
        assertEquals(listOf(null, "2026-01-01T00:00:07Z", "2026-01-01T00:00:09Z"), listOf(deck.publishedAt, deck.archivedAt, deck.deletedAt))
        assertEquals(true to true, deck.isArchived to deck.isDeleted)
        val restored = WordeckReducers.replayDeck(listOf(
            ev("DeckCreated", """{"deckId":"d","name":"A"}"""), ev("DeckDeleted", "{}"), ev("DeckRestored", "{}"),
        ))!!
        assertEquals(false, restored.isDeleted)
        // A creation without deckId gives no deck, and neither does an empty list.
        assertNull(WordeckReducers.replayDeck(listOf(ev("DeckCreated", """{"name":"ohne id"}"""))))
        assertNull(WordeckReducers.replayDeck(emptyList()))
    }

    @Test fun aCardTakesNewFieldsTypesTagsAndDeletes() {
        val card = WordeckReducers.replayCard(listOf(
            ev("CardCreated", """{"cardId":"c","deckId":"d","type":"basic","fieldsJson":"{}"}"""),
            ev("CardFieldsUpdated", """{"cardId":"c","newFieldsJson":"{\"front\":\"a\"}"}"""),
            ev("CardTypeChanged", """{"cardId":"c","newType":"cloze","newFieldsJson":"{\"text\":\"{{c1::a}}\"}"}"""),
            ev("CardTagsSet", """{"cardId":"c","tags":["x"]}"""),
            ev("CardDeleted", "{}"),
        ))!!
        assertEquals(listOf("cloze", """{"text":"{{c1::a}}"}""", listOf("x"), true),
            listOf(card.type, card.fieldsJson, card.tags, card.isDeleted))
        assertEquals(false, WordeckReducers.replayCard(listOf(
            ev("CardCreated", """{"cardId":"c","deckId":"d","type":"basic","fieldsJson":"{}"}"""), ev("CardDeleted", "{}"), ev("CardRestored", "{}"),
        ))!!.isDeleted)
    }

    @Test fun aReviewIsGradedFromTheEnvelopeTimeAndResetToNew() {
        val init = ev("ReviewInitialized", """{"reviewId":"r","cardId":"c","due":"2026-01-01T00:00:00Z"}""")
        val graded = ev("ReviewGraded", """{"reviewId":"r","rating":"good","newState":"review","newDue":"2026-01-05T00:00:00Z",
            "newStability":3.5,"newDifficulty":5.0,"newElapsedDays":0.0,"newScheduledDays":4.0,"newReps":1,"newLapses":0}""")
        // The trailing ReviewGraded carries only the id and is skipped, so the first grade stands.
        val review = WordeckReducers.replayReview(listOf(init, graded, ev("ReviewGraded", """{"reviewId":"r"}""")))!!
        // lastReview is the envelope's occurredAt, not a payload field, and subIndex stays 0 when
        // the init event does not give one.
        assertEquals(listOf("review", "2026-01-05T00:00:00Z", 1, 0, graded.occurredAt),
            listOf(review.state, review.due, review.reps, review.subIndex, review.lastReview))
        // A reset takes its due from the payload and returns the review to new, with reps and
        // stability zeroed and lastReview cleared.
        val reset = WordeckReducers.replayReview(listOf(init, graded, ev("ReviewReset", """{"reviewId":"r","newDue":"2026-02-01T00:00:00Z"}""")))!!
        assertEquals(listOf("new", "2026-02-01T00:00:00Z", 0, 0.0, null),
            listOf(reset.state, reset.due, reset.reps, reset.stability, reset.lastReview))
    }
}
