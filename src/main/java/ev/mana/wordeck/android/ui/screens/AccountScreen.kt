/*
 * Shows the account screen, which switches between a sign-in form and signed-in account controls
 * based on the auth status flow. Sign-in calls auth first and then hands the resulting subject to
 * the sync engine. Sign-out and account deletion call the engine first and then auth. Both
 * branches share the composable-local busy and message state, so results from either path appear
 * in the message area at the bottom.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthStatus
import ev.mana.ui.ManaAccountActions
import ev.mana.ui.ManaTopBar
import ev.mana.wordeck.android.WordeckApp
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    // The services come from the container on the application context, so this cast requires the
    // app's Application class to be WordeckApp.
    val container = (LocalContext.current.applicationContext as WordeckApp).container
    val auth = container.auth
    val engine = container.engine
    val scope = rememberCoroutineScope()
    // Collecting the flow as state means each status change recomposes the screen and swaps the
    // visible branch.
    val status by auth.status.collectAsState()
    // These values use remember rather than rememberSaveable, so typed input survives
    // recomposition but not a configuration change such as rotation.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Konto", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
            // The status is bound to a local val so the when branches can smart-cast it, which a
            // delegated property does not allow.
            when (val s = status) {
                is AuthStatus.SignedIn -> {
                    Text("Angemeldet als ${s.email}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // The engine is signed out before auth is signed out. Passing
                                // forgetDataKey = true also drops the data key, while the message
                                // tells the user that local data stays.
                                engine.signOut()
                                auth.signOut(forgetDataKey = true)
                                message = "Abgemeldet (lokale Daten bleiben)."
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Abmelden") }
                    Spacer(Modifier.height(20.dp))
                    // The deletion callback calls onDeleted() right away, without waiting for the
                    // launched coroutine. That coroutine signs out with forgetDataKey = false.
                    ManaAccountActions(account = container.account, onDeleted = {
                        scope.launch {
                            container.engine.signOut()
                            container.auth.signOut(forgetDataKey = false)
                        }
                        onDeleted()
                    })
                }
                else -> {
                    // The German text tells the user that signing in syncs decks across devices
                    // end-to-end encrypted, and that without signing in everything stays local.
                    Text(
                        "Anmelden synchronisiert deine Decks geräteübergreifend (E2E). " +
                            "Ohne Login bleibt alles lokal.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = email, onValueChange = { email = it },
                        label = { Text("E-Mail") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = password, onValueChange = { password = it },
                        label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation(),
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(
                        enabled = !busy,
                        onClick = {
                            scope.launch {
                                // Setting busy disables the button until this coroutine finishes,
                                // which prevents overlapping sign-in attempts. The old message is
                                // cleared first.
                                busy = true; message = null
                                when (val r = auth.signIn(email, password)) {
                                    is AuthStatus.SignedIn -> {
                                        // A SignedIn result with no subject ends the attempt
                                        // silently. busy must be reset here because the early
                                        // return skips the reset at the end.
                                        val subject = auth.currentSubject() ?: run {
                                            busy = false
                                            return@launch
                                        }
                                        val res = engine.signIn(subject)
                                        // For example, a result with rewrittenEvents = 3 shows
                                        // "Angemeldet · 3 Event(s) übernommen".
                                        message = "Angemeldet · ${res.rewrittenEvents} Event(s) übernommen"
                                    }
                                    is AuthStatus.Failed -> message = "Fehlgeschlagen: ${r.error.message}"
                                    is AuthStatus.TwoFactorRequired -> message = "2FA nötig (noch nicht unterstützt)"
                                    else -> {}
                                }
                                // This runs after every branch except the early return, so a
                                // Failed, TwoFactorRequired or other result re-enables the button.
                                busy = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (busy) "…" else "Anmelden") }
                }
            }
            // The message is shown in both branches, so the sign-out confirmation stays visible
            // after the screen switches to the login form.
            message?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
