/*
 * Launches MainActivity with share, link and custom-action intents, then checks where the app
 * lands and what it stores. The public-deck test first seeds a marketplace deck through
 * container.auth and container.marketplace. It then hands a deep link to the activity that is
 * already running.
 */
package ev.mana.wordeck.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Share into the app, deep links, the study action and the widget. */
class IntentJobsTest : AppTestBase() {
    /**
     * The last nine digits of the nanosecond clock keep emails and slugs distinct between runs
     * against the marketplace.
     */
    private val n = System.nanoTime().toString().takeLast(9)

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test fun sharedTextBecomesACardInTheChosenDeck() {
        val deckId = runBlocking { container.repo.createDeck("Spanisch") }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "el gato")
        launch(share).use {
            // The shared text fills the card front while the app asks for a target deck.
            compose.waitForText("el gato")
            click("Spanisch")
            // Saving stays disabled until a back side is typed.
            text("Karte speichern").assertIsNotEnabled()
            text("Back").performTextInput("die Katze")
            text("Karte speichern").assertIsEnabled()
            click("Karte speichern")
            compose.waitForText("Deine Decks")
        }
        val card = runBlocking { container.repo.listCards(deckId).single() }
        assertEquals(mapOf("front" to "el gato", "back" to "die Katze"), container.repo.parseFields(card.fieldsJson))
        // The pending share text is cleared once the card is saved.
        assertNull(app.pendingShareText)
    }

    @Test fun linksOpenThePublicDeckAlsoWhileTheAppIsOpen() {
        runBlocking {
            val mp = container.marketplace
            container.auth.signIn("lea-$n@example.org", "pw")
            mp.upsertAuthor("lea-$n", "Lea")
            mp.initDeck("link-$n", "Verlinkt $n", null, "de", "CC0")
            mp.publish("link-$n", "1.0.0", null, listOf("basic" to mapOf("front" to "x", "back" to "y")))
        }
        // Left open: the sandbox is reset after the test.
        val scenario = launch(view("https://flashlink.example/other"))
        compose.waitForText("Deine Decks")
        // The running singleTop activity is handed the new intent.
        scenario.onActivity {
            // getDeclaredMethod finds only methods that MainActivity declares itself, and
            // isAccessible allows calling one that is not public.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(it, view("https://flashlink.example/d/link-$n"))
        }
        compose.waitForText("Verlinkt $n")
    }

    @Test fun theStudyActionOpensTheStudyTab() {
        // With no decks seeded, the study tab shows its nothing-due text.
        launch(Intent("ev.mana.wordeck.DEEP_STUDY")).use { compose.waitForText("Heute nichts fällig") }
    }
}
