package ev.mana.wordeck.android

import android.content.Intent
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ev.mana.standin.StandInServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in servers before the app, and MainActivity the way a user does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    // Effects on the main thread, as in the app; the test default resumes them wherever I/O ends.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    val app: WordeckApp get() = ApplicationProvider.getApplicationContext()
    val container get() = app.container

    /**
     * Starts MainActivity with [intent]; the onboarding is done unless [onboarded] is false. The
     * DataStore outlives a test in Robolectric, so its preferences start from their defaults here.
     */
    fun launch(intent: Intent? = null, onboarded: Boolean = true): ActivityScenario<MainActivity> {
        runBlocking {
            container.prefs.run {
                setOnboarded(onboarded); setAppearance("system"); setReminderEnabled(false); setReminderTime(19, 0)
                setByok("", "", "")
            }
        }
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))
        compose.waitForIdle()
        return scenario
    }

    fun text(t: String) = compose.onNodeWithText(t)

    /** Waits for [t], scrolls it into view where it can, and clicks it. */
    fun click(t: String) {
        compose.waitForText(t)
        text(t).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Waits until [condition] holds, letting the main looper's clock and work run meanwhile. */
    fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = try {
        waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }
    } catch (e: ComposeTimeoutException) {
        onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().forEach { println("on screen: " + it.config.getOrNull(SemanticsProperties.Text)) }
        throw e
    }

    /** Waits until [text] shows (substring). */
    fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    companion object {
        @BeforeClass @JvmStatic fun servers() {
            StandInServer.start()
        }
    }
}
