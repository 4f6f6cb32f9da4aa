package ev.mana.wordeck.android

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ev.mana.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the stand-in servers before the app, and MainActivity the way a user does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()

    val app: WordeckApp get() = ApplicationProvider.getApplicationContext()
    val container get() = app.container

    /** Starts MainActivity with [intent]; the onboarding is done unless [onboarded] is false. */
    fun launch(intent: Intent? = null, onboarded: Boolean = true): ActivityScenario<MainActivity> {
        runBlocking { container.prefs.setOnboarded(onboarded) }
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))
        compose.waitForIdle()
        return scenario
    }

    /** Waits until [text] shows (substring). */
    fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    companion object {
        @BeforeClass @JvmStatic fun servers() {
            StandInServer.start()
        }
    }
}
