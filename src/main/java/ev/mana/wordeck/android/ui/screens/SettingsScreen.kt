/*
 * Builds the Compose screens of the settings area. The entry screen puts the app's own settings
 * rows inside the shared profile header, and separate sub-screens cover the daily reminder, the
 * on-device model and the user's own API key, feedback, and app info. Every screen that needs
 * dependencies gets the container by casting the application context to WordeckApp. Stored
 * preferences arrive as flows collected into state with fixed initial values, and writes run in
 * coroutines from the composition's scope. Reminder changes also call Reminders directly, next to
 * the preference write. Navigation stays with the caller through the on… callbacks.
 */
package ev.mana.wordeck.android.ui.screens

import android.Manifest
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthStatus
import ev.mana.ondevice.OnDeviceModelCard
import ev.mana.ui.ManaAccountScreen
import ev.mana.ui.ManaFeedbackForm
import ev.mana.ui.ManaSettingsSection
import ev.mana.ui.ManaSettingsSectionSpacer
import ev.mana.ui.ManaTopBar
import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.android.data.Reminders
import ev.mana.wordeck.android.mana.ManaTransparencySection
import kotlinx.coroutines.launch

/**
 * Opened only by the About screen's buttons through openUrl.
 */
private const val PRIVACY_URL = "https://app.example/privacy"
private const val TERMS_URL = "https://app.example/terms"

/** Einstellungen: Profil-Kopfzeile mit den App-Einstellungen darunter. */
@Composable
fun SettingsScreen(
    onBlockedAuthors: () -> Unit,
    onManaCredits: () -> Unit,
    onAccount: () -> Unit,
    onOpenTheme: () -> Unit = {},
    onOpenReminder: () -> Unit = {},
    onOpenAi: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the lookup across recompositions, and the cast throws if the application
    // object is not a WordeckApp.
    val container = remember { (context.applicationContext as WordeckApp).container }
    val status by container.auth.status.collectAsState()
    // Recomputed on every emission of the auth status and passed only to SettingsRows; the header
    // gets the auth object itself.
    val signedIn = status is AuthStatus.SignedIn

    // Gemeinsame Profil-Kopfzeile (ManaAccountScreen); die Einstellungen
    // dieser App folgen in einem Block darunter.
    ManaAccountScreen(
        auth = container.auth,
        avatarStore = container.avatarStore,
        onBack = onBack,
        onAccount = onAccount,
        leadingSections = {
            ManaSettingsSectionSpacer()
            ManaSettingsSection(
                icon = Icons.Filled.Person,
                title = "Einstellungen",
            ) {
                // onAccount reaches both the header and these rows, so both lead to the same
                // destination.
                SettingsRows(
                    onAccount = onAccount,
                    signedIn = signedIn,
                    onManaCredits = onManaCredits,
                    onOpenTheme = onOpenTheme,
                    onOpenReminder = onOpenReminder,
                    onOpenAi = onOpenAi,
                    onBlockedAuthors = onBlockedAuthors,
                    onOpenFeedback = onOpenFeedback,
                    onOpenAbout = onOpenAbout,
                )
            }
        },
    )
}

/** Tägliche Lern-Erinnerung konfigurieren. */
@Composable
fun ReminderScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as WordeckApp).container }
    val prefs = container.prefs
    val scope = rememberCoroutineScope()
    // These initial values show until the first stored value arrives, so for a moment the screen
    // can read "off, 19:00" whatever is saved.
    val enabled by prefs.reminderEnabled.collectAsState(initial = false)
    val hour by prefs.reminderHour.collectAsState(initial = 19)
    val minute by prefs.reminderMinute.collectAsState(initial = 0)

    // Runs after the user answers the system dialog. Only a grant writes the flag and schedules;
    // after a denial nothing changes, so the switch, which follows the stored flag, stays off.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // The write is launched asynchronously while scheduling happens at once, so the alarm
            // can exist before the flag is stored.
            scope.launch { prefs.setReminderEnabled(true) }
            Reminders.schedule(context, hour, minute)
        }
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Tägliche Erinnerung", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Tägliche Erinnerung", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "um %02d:%02d Uhr".format(hour, minute),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = { on ->
                        when {
                            // From API 33 POST_NOTIFICATIONS is a runtime permission, so switching
                            // on only asks for it. Enabling happens in the launcher callback, and
                            // the switch does not move before that.
                            on && Build.VERSION.SDK_INT >= 33 ->
                                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            // Below API 33 there is no runtime permission, so the flag is set and
                            // the reminder scheduled right away.
                            on -> {
                                scope.launch { prefs.setReminderEnabled(true) }
                                Reminders.schedule(context, hour, minute)
                            }
                            else -> {
                                // Switching off needs no permission: store false and cancel the
                                // scheduled reminder.
                                scope.launch { prefs.setReminderEnabled(false) }
                                Reminders.cancel(context)
                            }
                        }
                    },
                )
            }
            // The time can only be changed while the reminder is on. The picker opens at the
            // current hour and minute in 24-hour mode.
            if (enabled) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = {
                    TimePickerDialog(context, { _, h, m ->
                        scope.launch { prefs.setReminderTime(h, m) }
                        // Reschedules at once with the picked time, while the stored time is
                        // written asynchronously.
                        Reminders.schedule(context, h, m)
                    }, hour, minute, true).show()
                }) { Text("Zeit ändern") }
            }
        }
    }
}

/** KI: optionales Modell auf dem Gerät und eigener API-Schlüssel (BYOK). */
@Composable
fun AiScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as WordeckApp).container }
    val scope = rememberCoroutineScope()
    val state by container.onDeviceManager.state.collectAsState()
    val prefs = container.prefs
    val savedByokKey by prefs.byokKey.collectAsState(initial = "")
    val savedByokModel by prefs.byokModel.collectAsState(initial = "")
    val savedByokBaseUrl by prefs.byokBaseUrl.collectAsState(initial = "")
    // Keyed on the stored value, so each new emission (including the first real load replacing the
    // "" initial) resets the field and drops anything typed but not yet saved.
    var keyField by remember(savedByokKey) { mutableStateOf(savedByokKey) }
    var modelField by remember(savedByokModel) { mutableStateOf(savedByokModel) }
    var baseUrlField by remember(savedByokBaseUrl) { mutableStateOf(savedByokBaseUrl) }
    // Null keeps the confirmation hidden; it is set only after a save.
    var byokStatus by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "KI", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
            Text("Lokale KI", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "Optionales Modell auf dem Gerät — generiert Karten gratis & offline, " +
                    "ohne API-Schlüssel und ohne dass etwas das Gerät verlässt.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            OnDeviceModelCard(
                model = container.onDeviceModel,
                state = state,
                onDownload = { scope.launch { downloadAiModel(container) } },
                onDelete = { container.onDeviceManager.delete() },
            )
            Spacer(Modifier.height(24.dp))
            Text("Eigener Schlüssel (BYOK)", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "Eigener API-Schlüssel für KI-Karten & Deck-Generierung. OpenAI-kompatibel; Basis-URL optional (z. B. self-hosted).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // PasswordVisualTransformation masks only what is displayed; keyField holds the plain
            // key.
            OutlinedTextField(
                modifier = Modifier.fillMaxWidth(),
                value = keyField,
                onValueChange = { keyField = it },
                label = { Text("API-Schlüssel") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                modifier = Modifier.fillMaxWidth(),
                value = modelField,
                onValueChange = { modelField = it },
                label = { Text("Modell (leer = Standard)") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                modifier = Modifier.fillMaxWidth(),
                value = baseUrlField,
                onValueChange = { baseUrlField = it },
                label = { Text("Basis-URL (leer = OpenAI)") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        // All three values are trimmed and saved together. Empty model or URL
                        // strings are stored as they are, and the labels tell the user that empty
                        // means the default.
                        prefs.setByok(keyField.trim(), modelField.trim(), baseUrlField.trim())
                        // Set only after the write has finished. Once shown, the message
                        // stays until the screen leaves composition.
                        byokStatus = "Gespeichert."
                    }
                },
            ) { Text("Speichern") }
            // Appears below the button only after the first completed save.
            byokStatus?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Feedback senden. */
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as WordeckApp).container }
    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Feedback", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
            // onBack is passed as onSubmitted, so the form's submit callback closes this screen.
            ManaFeedbackForm(feedback = container.feedback, onSubmitted = onBack)
        }
    }
}

/** App-Info: Version + Links zu Datenschutz und AGB. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Read once per composition. A missing package, which throws, and a null versionName both fall
    // back to "—".
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "—"
    }
    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Über wordeck", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
            // Shows the resolved version, or the "—" fallback if it could not be read.
            Text("Wordeck $version · mana", style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { openUrl(context, PRIVACY_URL) }) { Text("Datenschutz") }
                OutlinedButton(onClick = { openUrl(context, TERMS_URL) }) { Text("AGB") }
            }
            Spacer(Modifier.height(24.dp))
            ManaTransparencySection()
            Spacer(Modifier.height(24.dp))
        }
    }
}

private fun openUrl(context: Context, url: String) {
    // Any failure to start the activity, such as having no app that handles the URL, is swallowed,
    // and the button then does nothing visible.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
