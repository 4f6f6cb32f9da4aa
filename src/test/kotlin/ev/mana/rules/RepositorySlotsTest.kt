/*
 * Drives the app's repository on its real event store through Robolectric. It checks which review
 * slots each card type gets and how a type change adds slots. It also checks that deleted cards
 * and archived decks leave the lists, and which cards supply multiple-choice distractors.
 */
package ev.mana.rules

import androidx.test.core.app.ApplicationProvider
import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.domain.FSRSRating
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository's review slots over the real event store. */
@RunWith(RobolectricTestRunner::class)
class RepositorySlotsTest {
    /**
     * Uses the repository from the application's container, the same one the app uses.
     */
    private val repo = ApplicationProvider.getApplicationContext<WordeckApp>().container.repo

    @Test fun eachFaceOwnsASlotAndATypeChangeStampsTheMissingOnes() = runBlocking {
        val deck = repo.createDeck("Slots")
        val reverse = repo.createCard(deck, "basic-reverse", mapOf("front" to "a", "back" to "b"))
        val cloze = repo.createCard(deck, "cloze", mapOf("text" to "{{c1::x}} {{c2::y}} {{c2::z}}"))
        val empty = repo.createCard(deck, "cloze", mapOf("text" to "keine"))
        // A basic-reverse card gets slots 0 and 1. A cloze card gets one slot per distinct
        // cluster, so the doubled c2 counts once. A cloze card without clusters still gets slot 0.
        assertEquals(listOf(reverse to 0, reverse to 1, cloze to 0, cloze to 1, empty to 0),
            repo.dueCards(deck).map { it.card.id to it.subIndex })
        // A type change stamps the missing slot and keeps the graded one.
        assertTrue(repo.gradeReview(reverse, 0, FSRSRating.EASY))
        repo.changeCardType(reverse, "cloze", mapOf("text" to "{{c1::a}} {{c2::b}} {{c3::c}}"))
        // Looking 30 days ahead includes slot 0, which was pushed out by Easy. It keeps its one
        // rep, while slot 1 and the new slot 2 have none.
        val slots = repo.dueCards(deck, Clock.System.now() + 30.days).filter { it.card.id == reverse }
        assertEquals(listOf(0 to 1, 1 to 0, 2 to 0), slots.map { it.subIndex to it.review!!.reps })
        // At the present time only the ungraded slots 1 and 2 are due.
        assertEquals(listOf(1, 2), repo.dueCards(deck).filter { it.card.id == reverse }.map { it.subIndex })
    }

    @Test fun deletedCardsAndDecksLeaveTheListsAndDistractorsComeFromTheDeck() = runBlocking {
        val deck = repo.createDeck("B")
        repo.createDeck("a")
        val mc = repo.createCard(deck, "multiple-choice", mapOf("front" to "Katze", "answer" to "gato"))
        repo.createCard(deck, "basic", mapOf("front" to "Hund", "back" to "perro"))
        repo.createCard(deck, "typing", mapOf("front" to "Maus", "answer" to "ratón"))
        val gone = repo.createCard(deck, "basic", mapOf("front" to "Vogel", "back" to "pájaro"))
        repo.deleteCard(gone)
        // Distractors come from the answers of the deck's other live cards, so the multiple-choice
        // card's own answer and the deleted card's answer are both left out.
        assertEquals(setOf("perro", "ratón"), repo.distractors(deck, mc).toSet())
        // "a" sorts before "B", so the order ignores case.
        assertEquals(listOf("a", "B"), repo.listDecks().map { it.name })
        repo.setArchived(deck, true)
        assertEquals(listOf("a"), repo.listDecks().map { it.name })
        // Archiving hides the deck from the list but still counts its three live cards, and the
        // deleted card can no longer be looked up.
        assertEquals(3, repo.cardCount(deck))
        assertNull(repo.card(gone))
    }
}
