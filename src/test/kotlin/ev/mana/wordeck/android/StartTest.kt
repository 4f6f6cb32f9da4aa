/*
 * Runs onboarding from a fresh launch to the deck list and checks that the done flag is stored in
 * prefs. It then recreates the activity to confirm that onboarding is not shown again.
 */
package ev.mana.wordeck.android

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTestBase() {
    @Test fun onboardingOpensTheDecksAndStaysDone() {
        launch(onboarded = false).use { scenario ->
            compose.waitForText("Lernen, das dir gehört")
            compose.onNodeWithText("Weiter").performClick()
            compose.onNodeWithText("Womit du loslegst").assertExists()
            compose.onNodeWithText("Öffnen").performClick()
            compose.waitForText("Deine Decks")
            assertTrue(runBlocking { container.prefs.onboarded.first() })
            // Recreating reads the stored flag, so the second start skips onboarding.
            scenario.recreate()
            compose.waitForText("Deine Decks")
            compose.onNodeWithText("Weiter").assertDoesNotExist()
        }
    }
}
