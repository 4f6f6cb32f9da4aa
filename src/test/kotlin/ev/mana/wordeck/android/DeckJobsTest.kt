/*
 * Drives MainActivity through its Compose UI to check deck, card, CSV and study flows, then reads
 * the results back from the repository behind the app. Each test seeds data straight through
 * container.repo where the UI path is not what is tested, then acts and waits with the base
 * class's click, text and compose.waitForText helpers. The due count in each "N Karten · M fällig"
 * summary counts review slots rather than cards: a basic-reverse card adds two, and a cloze card
 * adds one per gap.
 */
package ev.mana.wordeck.android

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import ev.mana.wordeck.domain.FSRSRating
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Decks, cards, CSV and study through MainActivity. */
class DeckJobsTest : AppTestBase() {

    @Test fun demoDeckShowsCountsRefreshesAndOutlivesTheActivity() {
        launch().use { scenario ->
            click("Demo")
            compose.waitForText("Spanisch (Demo)")
            // The five demo cards hold seven slots, matching the faces the study test walks
            // through: basic 1, basic-reverse 2, a two-gap cloze 2, typing 1 and multiple choice
            // 1.
            text("5 Karten · 7 fällig").assertExists()
            // Created directly in the repository, outside the UI, so the list only shows it after
            // a reload.
            runBlocking { container.repo.createDeck("Aus dem Sync") }
            // A downward pull from the top of the scrollable list reloads the decks.
            compose.onNode(hasScrollAction()).performTouchInput { swipeDown(startY = top, endY = top + 800f) }
            compose.waitForText("Aus dem Sync")
            // Recreating the activity checks that the deck comes back from storage, not from the
            // old activity's state.
            scenario.recreate()
            compose.waitForText("Spanisch (Demo)")
        }
    }

    @Test fun newDeckNeedsANameAndKeepsItsFields() {
        launch().use {
            click("+ Neu")
            compose.waitForText("Neues Deck")
            // Create stays disabled while the name field is empty.
            text("Deck anlegen").assertIsNotEnabled()
            text("Name").performTextInput("Biologie")
            click("Medizin")
            click("Öffentlich")
            text("Deck anlegen").assertIsEnabled()
            click("Deck anlegen")
            compose.waitForText("0 Karten · 0 fällig")
            val deck = runBlocking { container.repo.listDecks().single() }
            // The German chip labels are stored as the keys "medicine" and "public".
            assertEquals(listOf("Biologie", "medicine", "public"), listOf(deck.name, deck.category, deck.visibility))
        }
    }

    @Test fun deckIsEditedAndDeleted() {
        runBlocking { container.repo.createDeck("Alt", description = "alt") }
        launch().use {
            click("Alt")
            click("Deck bearbeiten")
            compose.waitForText("Speichern")
            text("Alt").performTextReplacement("Neu")
            click("Sprache")
            click("Speichern")
            compose.waitForText("Neu")
            // The "Sprache" chip is stored as the category "language".
            assertEquals("language", runBlocking { container.repo.listDecks().single().category })
            click("Deck bearbeiten")
            click("Deck löschen")
            // The wait polls the repository, not the UI, until no deck is left.
            compose.waitFor { runBlocking { container.repo.listDecks().isEmpty() } }
        }
    }

    @Test fun deckDetailExportsCsvAndDeletesTheDeck() {
        val id = runBlocking {
            container.repo.createDeck("Export").also {
                container.repo.createCard(it, "basic", mapOf("front" to "a, b", "back" to "c"))
                container.repo.createCard(it, "basic-reverse", mapOf("front" to "d", "back" to "e"))
            }
        }
        launch().use {
            click("Export")
            // One basic card (one slot) plus one basic-reverse card (two slots) gives 3 due.
            compose.waitForText("2 Karten · 3 fällig")
            click("Export CSV")
            // Robolectric records the started chooser instead of showing it, and the share intent
            // travels inside it as EXTRA_INTENT.
            val chooser = shadowOf(app).nextStartedActivity
            val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("text/csv", share.type)
            // Each row is front,back,type with no header line; the front that holds a comma is
            // wrapped in double quotes.
            assertEquals("\"a, b\",c,basic\nd,e,basic-reverse", share.getStringExtra(Intent.EXTRA_TEXT))
            click("Deck löschen")
            compose.waitForText("Deine Decks")
            // Deleting from the detail screen returns to the deck list and removes the deck from
            // the repository.
            assertTrue(runBlocking { container.repo.deck(id) == null })
        }
    }

    @Test fun cardsOfEveryTypeAreAddedEditedAndDeleted() {
        val id = runBlocking { container.repo.createDeck("Karten") }
        launch().use {
            click("Karten")
            // Opens the card editor, picks the type chip, fills each labelled field and saves.
            fun add(type: String, vararg fields: Pair<String, String>) {
                click("+ Karte")
                click(type)
                fields.forEach { (label, value) -> text(label).performTextInput(value) }
                // A double tap saves the card once and shows the deck again.
                text("Karte speichern").performTouchInput { doubleClick() }
                compose.waitForText("Deck bearbeiten")
            }
            click("+ Karte")
            click("Cloze")
            text("Text mit Lücken").performTextInput("keine Lücke")
            // Cloze text without a {{c…}} gap cannot be saved, and ✕ closes the editor without
            // adding a card.
            text("Karte speichern").assertIsNotEnabled()
            text("✕").performClick()
            add("Basic", "Front" to "uno", "Back" to "eins")
            add("Basic±", "Front" to "dos", "Back" to "zwei")
            add("Cloze", "Text mit Lücken" to "Die {{c1::Donau}} fließt durch Wien.")
            add("Tippen", "Front (Frage)" to "cuatro", "Antwort (Literal/Text)" to "vier")
            add("Multiple", "Front (Frage)" to "cinco", "Antwort (Literal/Text)" to "fünf")
            // Slots: basic 1 + basic-reverse 2 + one-gap cloze 1 + typing 1 + multiple choice 1 =
            // 6.
            compose.waitForText("5 Karten · 6 fällig")
            click("uno")
            compose.waitForText("Karte bearbeiten")
            text("eins").performTextReplacement("ein")
            click("Speichern")
            compose.waitForText("5 Karten")
            // Card fields are stored as JSON, and parseFields turns them back into a map so the
            // edited back side can be read.
            assertEquals("ein", runBlocking {
                container.repo.listCards(id).first { it.type == "basic" }.fieldsJson.let(container.repo::parseFields)["back"]
            })
            // A gap added by an edit gets its own review slot: it is graded and leaves the due list.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Die {{c1::Donau}} fließt durch Wien."))
            click("Die {{c1::Donau}} fließt durch Wien.")
            compose.waitForText("Karte bearbeiten")
            text("Die {{c1::Donau}} fließt durch Wien.").performTextReplacement("Die {{c1::Donau}} fließt durch {{c2::Wien}}.")
            click("Speichern")
            // The second gap raises the due count from 6 to 7.
            compose.waitForText("5 Karten · 7 fällig")
            val cloze = runBlocking { container.repo.listCards(id).first { it.type == "cloze" }.id }
            // Slot index 1 addresses the new c2 gap, and grading it drops the due count to 6.
            assertTrue(runBlocking { container.repo.gradeReview(cloze, 1, FSRSRating.GOOD) })
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("uno"))
            // The first X delete button belongs to the basic "uno" card, as the type list below
            // confirms: 6 slots minus its one leaves 4 cards and 5 due.
            compose.onAllNodesWithText("X")[0].performClick()
            compose.waitForText("4 Karten · 5 fällig")
            assertEquals(listOf("basic-reverse", "cloze", "typing", "multiple-choice"), runBlocking { container.repo.listCards(id).map { it.type } })
        }
    }

    @Test fun aCardOfAnotherTypeSavesTheFrontAndBackItsFormShows() {
        // An "image" card is edited through the front/back form, and the saved map holds exactly
        // those two keys with the new back.
        val id = runBlocking { container.repo.createDeck("Fremd").also { container.repo.createCard(it, "image", mapOf("front" to "Eiche", "back" to "Quercus")) } }
        launch().use {
            click("Fremd")
            click("Eiche")
            text("Quercus").performTextReplacement("Quercus robur")
            click("Speichern")
            compose.waitForText("1 Karten")
            assertEquals(mapOf("front" to "Eiche", "back" to "Quercus robur"), runBlocking { container.repo.parseFields(container.repo.listCards(id).single().fieldsJson) })
        }
    }

    @Test fun csvTextBecomesADeckAndEmptyTextIsRefused() {
        launch().use {
            click("CSV")
            click("Importieren")
            // Importing with no CSV text is refused with a hint before any deck is made.
            compose.waitForText("Bitte CSV-Inhalt einfügen.")
            text("Deck-Name").performTextInput("Vokabeln")
            // The header row front,back yields no card, the quoted "perro, el" keeps its comma,
            // and the third column sets the type, so two single-slot cards give "2 Karten · 2
            // fällig".
            text("CSV-Inhalt").performTextInput("front,back\nhola,hallo\n\"perro, el\",Hund,typing\n")
            text("Importieren").performClick()
            compose.waitForText("Vokabeln")
            text("2 Karten · 2 fällig").assertExists()
        }
    }

    @Test fun studySessionShowsEachFaceByTypeAndGradingMovesTheDueDate() {
        // Seeds the demo deck without the UI and keeps its id for the final due check.
        val id = runBlocking { ev.mana.wordeck.android.ui.screens.createDemoDeck(container.repo); container.repo.listDecks().single().id }
        launch().use {
            click("Study")
            // The study picker lists the deck with its 7 due slots.
            click("Spanisch (Demo) (7)")
            // Handles a front/back face: wait for the front, reveal it, wait for the back, then
            // grade Good.
            fun reveal(front: String, back: String) {
                compose.waitForText(front); click("Aufdecken"); compose.waitForText(back); click("Gut")
            }
            reveal("hola", "hallo")
            reveal("casa", "Haus")
            // The second slot of the basic-reverse card asks with the back side.
            reveal("Haus", "casa")
            // Each of the cloze card's two gaps is its own face, with only that gap blanked.
            reveal("Die Hauptstadt von […] ist Madrid.", "Die Hauptstadt von Spanien ist Madrid.")
            reveal("Die Hauptstadt von Spanien ist […].", "Die Hauptstadt von Spanien ist Madrid.")
            compose.waitForText("danke (ES)")
            // Typed with a capital G, the answer is still expected to count as exact.
            text("Antwort tippen").performTextInput("Gracias")
            click("Prüfen")
            compose.waitForText("✓ exakt")
            click("Gut")
            compose.waitForText("Katze (ES)")
            // Besides the correct gato, the multiple-choice face offers other demo cards' answers.
            listOf("hallo", "Haus", "gracias").forEach { compose.waitForText(it) }
            click("gato")
            compose.waitForText("richtig ✓ (gato)")
            click("Gut")
            compose.waitForText("Session fertig 🎉")
            // Grading every slot Good leaves nothing due for the deck.
            assertTrue(runBlocking { container.repo.dueCards(id).isEmpty() })
        }
    }

    @Test fun sharedLibSelfTestPasses() {
        // Fails unless the shared library self-test reports allOk.
        assertTrue(runSharedLibSelfTest().allOk)
    }
}
