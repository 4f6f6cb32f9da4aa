// The start: the real WordeckApp, AppContainer and MainActivity in Robolectric, with the stand-in
// servers of this folder running; prints what the screen shows, first as started, then, if the
// onboarding showed, after its pages. The README's start command runs it:
//   mvn -B -q test -Dtest=WordeckStart -Dsurefire.failIfNoSpecifiedTests=false [-Dwordeck.intent=…]
// wordeck.intent: a link (cards://x/abc, https://flashlink.example/d/abc), "study" (the study
// action) or "share:<text>" (a shared text).
package ev.mana.standin

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ev.mana.wordeck.android.MainActivity
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordeckStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("wordeck.intent")?.takeIf { it.isNotBlank() }?.let { spec ->
            when {
                spec == "study" -> intent.action = "ev.mana.wordeck.DEEP_STUDY"
                spec.startsWith("share:") -> intent.setAction(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, spec.removePrefix("share:"))
                else -> intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(spec)
            }
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            show("started")
            if (compose.onAllNodesWithText("Weiter").fetchSemanticsNodes().isNotEmpty()) {
                compose.onNodeWithText("Weiter").performClick()
                compose.onNodeWithText("Öffnen").performClick()
                show("after the onboarding")
            }
        }
    }

    private fun show(title: String) {
        repeat(10) { compose.waitForIdle(); Thread.sleep(100) }
        println("=== Wordeck, $title:")
        fun walk(node: SemanticsNode) {
            val config = node.config
            config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
            config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  ($it)") }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() {
            println("stand-in servers at ${StandInServer.start()}")
        }
    }
}
