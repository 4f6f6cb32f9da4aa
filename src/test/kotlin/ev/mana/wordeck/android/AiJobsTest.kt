/*
 * Drives MainActivity through Compose in Robolectric against StandInServer to cover AI features.
 * With no key or model, deck generation shows a hint. A saved key generates a deck and suggests a
 * back. A wrong key surfaces the provider's 401. The on-device model downloads with progress,
 * generates, and is deleted. Each test calls launch, which clears the stored BYOK settings first,
 * so a key exists only when the test saves one.
 */
package ev.mana.wordeck.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import ev.mana.ondevice.OnDeviceModelState
import ev.mana.standin.StandInServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Deck generation, the back suggestion, BYOK settings and the on-device model, through MainActivity. */
class AiJobsTest : AppTestBase() {
    /**
     * Reads the server address from the wordeck.server system property.
     */
    private val byokBase get() = System.getProperty("wordeck.server") + "/v1"

    /**
     * Opens the generator, types the topic, checks the default of 15 cards, and sets the slider to
     * 5, so success shows up as "5 Karten · 5 fällig".
     */
    private fun generate(topic: String) {
        click("✨ KI")
        compose.waitForText("Thema")
        text("Thema").performTextInput(topic)
        compose.onNode(hasText("Anzahl Karten: 15")).assertExists()
        // The slider is found as the only node with a progress range, so a second slider on this
        // screen would fail the lookup.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        click("Deck generieren")
    }

    @Test fun withoutASourceTheGeneratorShowsItsHint() {
        launch().use {
            click("✨ KI")
            // launch has cleared the BYOK settings, and the test expects the generator to show its
            // hint.
            compose.waitForText("Für die KI-Generierung brauchst du einen eigenen API-Schlüssel (BYOK).")
        }
    }

    @Test fun savedByokKeyGeneratesADeckAndFillsTheBack() {
        launch().use {
            compose.onNodeWithContentDescription("Konto & Einstellungen").performClick()
            click("KI")
            text("API-Schlüssel").performTextInput(StandInServer.BYOK_KEY)
            text("Basis-URL (leer = OpenAI)").performTextInput(byokBase)
            click("Speichern")
            compose.waitForText("Gespeichert.")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            // The first back press leaves the AI settings and the second leaves the account
            // screen, so generate starts from the home screen.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            generate("Planeten")
            compose.waitForText("5 Karten · 5 fällig")
            text("Planeten – Frage 1").assertExists()
            click("+ Karte")
            text("Front").performTextInput("Sonne")
            // The suggestion is built from the front text just typed.
            click("✨ KI-Vorschlag für die Antwort")
            compose.waitForText("Antwort zu „Sonne“")
        }
    }

    @Test fun aWrongKeyShowsTheProvidersError() {
        launch().use {
            // The bad key is written straight into the preferences after launch, so no settings
            // screen is needed.
            runBlocking { container.prefs.setByok("sk-falsch", "", byokBase) }
            generate("Monde")
            compose.waitForText("Fehlgeschlagen: LLM HTTP 401")
        }
    }

    @Test fun theModelDownloadsWithProgressRunsOnTheDeviceAndIsDeleted() {
        // The collector appends from another thread while the test reads, so the list must allow
        // concurrent access.
        val seen = CopyOnWriteArrayList<OnDeviceModelState>()
        // Unconfined starts collecting at once, so states from before the click are recorded. The
        // scope is not tied to the test and is cancelled at the end.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { container.onDeviceManager.state.collect { seen += it } }
        launch().use {
            compose.onNodeWithContentDescription("Konto & Einstellungen").performClick()
            click("KI")
            click("Herunterladen")
            compose.waitForText("Bereit — läuft auf dem Gerät.")
            // At least one Downloading state with a fraction below 1 shows that progress was
            // reported mid-download.
            assertTrue(seen.any { it is OnDeviceModelState.Downloading && it.fraction != null && it.fraction!! < 1.0 })
            // The saved model file must be exactly as long as the bytes the server serves.
            assertEquals(StandInServer.modelBytes.size.toLong(), container.onDeviceManager.let {
                ev.mana.ondevice.MediaPipeLocalLlmFactory.modelFile(app, it.model).length()
            })
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            // No key was saved in this test, so the deck can only come from the downloaded model.
            generate("Sterne")
            compose.waitForText("5 Karten · 5 fällig")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithContentDescription("Konto & Einstellungen").performClick()
            click("KI")
            click("Entfernen")
            // After removal the download button is shown again.
            compose.waitForText("Herunterladen")
        }
        watch.cancel()
    }
}
