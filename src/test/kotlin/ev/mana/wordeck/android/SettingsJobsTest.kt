/*
 * Opens the settings screen of MainActivity and checks the screen behind each row: account sign-in
 * and sign-out, credits, appearance and themes, the daily reminder alarm with its notification,
 * feedback and the about page. openSettings launches the activity and taps the account icon.
 * back() presses back through the activity's dispatcher, so a test can return to the settings
 * list, which it recognises by its signed-out text. Results are checked against container state,
 * Robolectric shadows of the alarm and notification services, and the server's feedback list.
 */
package ev.mana.wordeck.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import ev.mana.core.auth.AuthStatus
import ev.mana.standin.StandInServer
import ev.mana.tokens.ManaTheme
import ev.mana.ui.ManaThemedApp
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

/** Settings and the screens it opens, through MainActivity. */
class SettingsJobsTest : AppTestBase() {
    /**
     * Launches MainActivity and opens settings through the account icon's content description; the
     * caller must close the returned scenario.
     */
    private fun openSettings(): ActivityScenario<MainActivity> = launch().also {
        compose.onNodeWithContentDescription("Konto & Einstellungen").performClick()
        compose.waitForText("Einstellungen")
    }

    /**
     * Presses back the way the system back key does, through the activity's dispatcher.
     */
    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun everySettingsRowOpensItsScreen() {
        openSettings().use { scenario ->
            listOf(
                "Konto" to "Ohne Login bleibt alles lokal", "Mana-Guthaben" to "Anmelden, um dein Guthaben zu sehen.",
                "Aussehen" to "Farbwelt", "Tägliche Erinnerung" to "um 19:00 Uhr", "KI" to "Lokale KI",
                "Blockierte Autoren" to "Liste braucht einen Login.", "Feedback" to "Dein Feedback",
                "Über wordeck" to "Danke & Transparenz",
            ).forEach { (row, marker) ->
                click(row)
                compose.waitForText(marker)
                scenario.back()
                // The signed-out status line shows the settings list is back before the next row
                // is tried.
                compose.waitForText("Nicht angemeldet")
            }
        }
    }

    @Test fun signInHandsTheSubjectToTheSyncEngineAndSignOutReturnsToTheForm() {
        runBlocking { container.repo.createDeck("Vorher") }
        openSettings().use {
            click("Konto")
            click("Anmelden")
            // Empty credentials are refused with a message.
            compose.waitForText("Fehlgeschlagen: E-Mail und Passwort angeben.")
            text("E-Mail").performTextInput("ada@example.org")
            text("Passwort").performTextInput("geheim")
            click("Anmelden")
            compose.waitForText("Angemeldet als ada@example.org")
            // The deck created before sign-in counts as the one event taken over.
            text("Angemeldet · 1 Event(s) übernommen").assertExists()
            val subject = container.auth.currentSubject()!!
            val deck = runBlocking { container.repo.listDecks().single() }
            // That deck now carries the signed-in subject as its owner.
            assertEquals(subject, deck.userId)
            // Sign-in also connects the sync engine's socket.
            assertTrue(container.engine.socket!!.connected)
            click("Abmelden")
            // Signing out keeps local data and shows the login form again.
            compose.waitForText("Abgemeldet (lokale Daten bleiben).")
            text("Passwort").assertExists()
            assertEquals(AuthStatus.SignedOut, container.auth.status.value)
        }
    }

    @Test fun creditsShowAnUnpaidBalance() {
        runBlocking { container.auth.signIn("ada@example.org", "geheim") }
        openSettings().use {
            click("Mana-Guthaben")
            // A fresh account shows a balance of zero.
            compose.waitForText("0 Mana")
        }
    }

    @Test fun darkModeAndAnotherThemeChangeTheColoursAndThePassThemeIsRefused() {
        openSettings().use { scenario ->
            click("Aussehen")
            click("Dunkel")
            click("Wiese")
            click("Glut 🔒")
            // A locked pass theme is refused, and the theme stays Wiese.
            compose.waitForText("„Glut“ gehört zum Theme-Pass.")
            assertEquals("dark", runBlocking { container.prefs.appearance.first() })
            // Dunkel is stored as "dark", and Wiese as MEADOW.
            assertEquals(ManaTheme.MEADOW, container.themeStore.theme.value)
            var drawn: Pair<Color, Color>? = null
            // Replaces the activity's content with a bare themed app that records the colours it
            // draws with.
            scenario.onActivity {
                it.setContent { ManaThemedApp(container.themeStore) { drawn = MaterialTheme.colorScheme.primary to MaterialTheme.colorScheme.background } }
            }
            // Lets the composition run so that drawn is set.
            compose.waitForIdle()
            val meadowDark = ManaTheme.MEADOW.colors(dark = true)
            // The recorded colours must be the dark variant of Meadow.
            assertEquals(meadowDark.primary to meadowDark.background, drawn)
        }
    }

    @Test fun reminderSwitchSchedulesReschedulesCancelsAndTheAlarmNotifies() {
        // Grants the notification permission up front so the fired alarm can post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        lateinit var alarms: ShadowAlarmManager
        // Turns each scheduled alarm into minutes after local midnight, so 19:00 gives 1140 and
        // 07:30 gives 450. alarms is set inside the scenario below before its first use.
        fun minutes() = alarms.scheduledAlarms.map { a ->
            Calendar.getInstance().apply { timeInMillis = a.triggerAtTime }.let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        }
        openSettings().use { scenario ->
            scenario.onActivity { alarms = shadowOf(it.getSystemService(AlarmManager::class.java)) }
            click("Tägliche Erinnerung")
            compose.waitForText("um 19:00 Uhr")
            // The only toggle on screen is the reminder switch, and turning it on schedules one
            // alarm.
            compose.onNode(isToggleable()).performClick()
            compose.waitFor { alarms.scheduledAlarms.size == 1 }
            assertEquals(listOf(19 * 60), minutes())
            click("Zeit ändern")
            val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
            picker.updateTime(7, 30)
            // Sets 07:30 in the platform time picker and confirms, which reschedules the single
            // alarm.
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            compose.waitForText("um 07:30 Uhr")
            assertEquals(listOf(7 * 60 + 30), minutes())
            alarms.fireAlarm(alarms.scheduledAlarms.single())
            // Running the main looper delivers the fired alarm so its notification is posted.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            // android.text is the notification's body text extra.
            assertEquals("Zeit zum Lernen — deine Karten warten.", posted.single().extras.getString("android.text"))
            compose.onNode(isToggleable()).performClick()
            // Switching off cancels the alarm and stores the preference as off.
            compose.waitFor { alarms.scheduledAlarms.isEmpty() && runBlocking { !container.prefs.reminderEnabled.first() } }
        }
    }

    @Test fun feedbackReachesTheServerAndAnEmptyOneIsRefused() {
        openSettings().use {
            click("Feedback")
            click("Senden")
            // Empty feedback is refused with a hint.
            compose.waitForText("Bitte einen Text eingeben.")
            text("Dein Feedback").performTextInput("Mehr Kartentypen bitte")
            click("Senden")
            // After sending, the app is back on the signed-out settings list.
            compose.waitForText("Nicht angemeldet")
            assertTrue("Mehr Kartentypen bitte" in StandInServer.feedback)
        }
    }

    @Test fun aboutShowsTheVersionAndTheCredits() {
        openSettings().use {
            click("Über wordeck")
            // The about page shows the app name and version.
            compose.waitForText("Wordeck 1.0.0 · mana")
            click("Danke & Transparenz")
            compose.waitForText("Jetpack Compose")
            text("Bewusst externe Dienste").assertExists()
        }
    }
}
