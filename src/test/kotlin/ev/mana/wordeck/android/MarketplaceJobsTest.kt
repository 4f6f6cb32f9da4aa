/*
 * Checks the marketplace flows end to end: a deck is published from the app, found through
 * Discover, browse and search, copied into the local decks, reported, and its author blocked and
 * unblocked. publishedByAnother seeds a two-card deck as a different user and leaves that user
 * signed in, so tests that act as pia sign in again before launching. Results are read back
 * through container.marketplace and StandInServer.marketplace. Card types differ between the two
 * sides: a local "typing" card is published as "type-in" and comes back as "typing".
 */
package ev.mana.wordeck.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ev.mana.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Discover, browse, search, public decks, publishing and blocked authors against the stand-in marketplace. */
class MarketplaceJobsTest : AppTestBase() {
    /**
     * The last nine digits of the nanosecond clock keep emails, author slugs and deck slugs
     * distinct between runs.
     */
    private val n = System.nanoTime().toString().takeLast(9)

    private fun button(t: String) {
        compose.waitForText(t)
        // Picks the node that also has a click action, so a label with the same text is skipped.
        // It scrolls to the node if it sits in a scrolling container, ignoring the failure
        // otherwise, and then clicks.
        compose.onNode(hasText(t) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Publishes a deck of two cards as [email]'s author "autor-<n>"; the app is then signed in as [email]. */
    private fun publishedByAnother(email: String, title: String): String = runBlocking {
        val mp = container.marketplace
        container.auth.signIn(email, "pw")
        mp.upsertAuthor("autor-$n", "Autor $n")
        // The signed-out test reuses the slug deck-$n to force a slug conflict.
        val slug = "deck-$n"
        mp.initDeck(slug, title, "Vögel Europas", "de", "CC-BY-4.0")
        // One basic card and one type-in card; later checks expect these two cards.
        mp.publish(slug, "1.0.0", null, listOf("basic" to mapOf("front" to "Amsel", "back" to "Turdus merula"),
            "type-in" to mapOf("front" to "Meise", "answer" to "Parus")))
        slug
    }

    @Test fun publishingADeckFromTheAppPutsItOnTheMarketplace() {
        runBlocking {
            container.auth.signIn("pia-$n@example.org", "pw")
            val id = container.repo.createDeck("Sterne $n")
            container.repo.createCard(id, "basic", mapOf("front" to "Sirius", "back" to "Canis Major"))
            container.repo.createCard(id, "typing", mapOf("front" to "Wega", "answer" to "Leier"))
        }
        launch().use {
            click("Sterne $n")
            click("Teilen")
            // Signed in without an author profile, the share screen offers to create one.
            compose.waitForText("Autor-Profil (einmalig)")
            button("Veröffentlichen")
            // The slug is the deck name lowercased with the space turned into a hyphen, so "Sterne
            // $n" becomes sterne-$n; the first version is 1.0.0.
            compose.waitForText("✓ Veröffentlicht als sterne-$n (v1.0.0).")
        }
        val detail = runBlocking { container.marketplace.deck("sterne-$n") }
        assertEquals("Sterne $n" to "1.0.0", detail.deck.title to detail.latestVersion?.semver)
        // The local typing card is published as type-in.
        assertEquals(listOf("basic", "type-in"), runBlocking { container.marketplace.cards("sterne-$n").map { it.type } })
    }

    @Test fun publishingSignedOutAsksForLoginAndAServerErrorShowsItsMessage() {
        publishedByAnother("other-$n@example.org", "Schon da")
        runBlocking {
            // Signing out first makes the share screen show the login hint.
            container.auth.signOut(forgetDataKey = true)
            container.repo.createCard(container.repo.createDeck("Deck $n"), "basic", mapOf("front" to "a", "back" to "b"))
        }
        launch().use {
            click("Deck $n")
            click("Teilen")
            compose.waitForText("Zum Veröffentlichen im Einstellungen-Tab anmelden.")
            // Signing in outside the UI switches the open screen to the publish form.
            runBlocking { container.auth.signIn("pia-$n@example.org", "pw") }
            compose.waitForText("Slug (eindeutig)")
            button("Veröffentlichen")
            // "Deck $n" becomes the slug deck-$n, which publishedByAnother already took, so the
            // server refuses it.
            compose.waitForText("Dieser Slug ist schon vergeben — wähle einen anderen.")
            // Typed key by key, a space between words stays a hyphen.
            text("Slug (eindeutig)").performTextReplacement("")
            "neu $n".forEach { text("Slug (eindeutig)").performTextInput("$it") }
            button("Veröffentlichen")
            // "neu $n", typed key by key, ends up as the slug neu-$n.
            compose.waitForText("✓ Veröffentlicht als neu-$n (v1.0.0).")
        }
    }

    @Test fun discoverBrowseAndSearchFindThePublishedDeck() {
        publishedByAnother("eva-$n@example.org", "Vogelkunde $n")
        runBlocking { container.repo.createDeck("Vogelkunde lokal", description = "meins") }
        launch().use {
            click("Discover")
            compose.waitForText("Vogelkunde $n")
            // Discover shows the author name and the published card count.
            compose.waitForText("Autor $n · 2 Karten")
            click("Alle Decks durchsuchen")
            text("Decks suchen…").performTextInput("Vogelkunde $n")
            // Searching the browse list for the full title narrows the result count to one deck.
            compose.waitFor { compose.onAllNodes(hasText("1 Decks")).fetchSemanticsNodes().isNotEmpty() }
            click("Beliebt")
            compose.waitForText("Vogelkunde $n")
            click("Zurück")
            click("Search")
            text("Suchen…").performTextInput("Vogelkunde")
            compose.waitForText("Vogelkunde lokal")
            // Search finds the local deck and also has a marketplace section, where the published
            // deck is reached by scrolling.
            compose.waitFor { compose.onAllNodes(hasText("Marktplatz")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Vogelkunde $n"))
        }
    }

    @Test fun publicDeckIsShownTakenReportedAndItsAuthorBlocked() {
        val slug = publishedByAnother("max-$n@example.org", "Baumarten $n")
        runBlocking { container.auth.signIn("pia-$n@example.org", "pw") }
        launch().use {
            click("Discover")
            // The newest deck heads "Empfohlen"; "Beliebt" may list it too.
            compose.waitForText("Baumarten $n")
            compose.onAllNodesWithText("Baumarten $n")[0].performClick()
            // The detail line shows author, language, licence, latest version and card count, as
            // set by publishedByAnother.
            compose.waitForText("von Autor $n · de · CC-BY-4.0 · v1.0.0 · 2 Karten")
            compose.waitForText("Turdus merula")
            button("Übernehmen")
            compose.waitForText("✓ In deine Decks übernommen")
            val local = runBlocking { container.repo.listDecks().single { it.name == "Baumarten $n" } }
            // Taking the deck copies its cards, and type-in becomes the local typing type.
            assertEquals(listOf("basic", "typing"), runBlocking { container.repo.listCards(local.id).map { it.type } })
            button("Melden")
            click("Spam")
            click("Senden")
            compose.waitForText("Gemeldet — danke.")
            button("Autor blockieren")
            compose.waitForText("Autor blockiert.")
        }
        // The block is stored under the author slug, and the server counts the report once.
        assertEquals(listOf("autor-$n"), runBlocking { container.marketplace.myBlocks().map { it.authorSlug } })
        assertEquals(1, StandInServer.marketplace.reportsOf(slug))
    }

    @Test fun blockedAuthorsAreListedAndUnblocked() {
        publishedByAnother("ole-$n@example.org", "Pilze $n")
        // The author is blocked before launch, so the list opens with one entry.
        runBlocking { container.auth.signIn("pia-$n@example.org", "pw"); container.marketplace.blockAuthor("autor-$n") }
        launch().use {
            compose.onNodeWithContentDescription("Konto & Einstellungen").performClick()
            click("Blockierte Autoren")
            compose.waitForText("Autor $n")
            click("Entblocken")
            compose.waitForText("Keine blockierten Autoren.")
        }
        // After unblocking, browsing for the title counts the deck once.
        assertEquals(1, runBlocking { container.marketplace.browse(query = "Pilze $n").total })
    }
}
