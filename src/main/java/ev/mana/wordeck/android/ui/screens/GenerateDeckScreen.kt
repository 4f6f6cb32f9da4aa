/*
 * Shows a form for generating a flashcard deck with the app's LLM client and saves the result
 * through the app's repository. On entering composition, a one-time effect asks the LLM client
 * whether it is configured, and the form appears only once that answer is true. Pressing the
 * button starts a coroutine in the screen's scope: generate cards, create the deck, save each
 * card, then hand the new deck id to onCreated. All form values live in remembered state, with
 * busy locking the button and msg reporting progress, success or the error text.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ev.mana.wordeck.android.WordeckApp
import kotlinx.coroutines.launch

/**
 * AI deck generation (BYOK): Topic + Anzahl (5–30) + Sprache → `LlmClient.generateCards` →
 * Deck anlegen + Karten speichern → zurück ins neue Deck (onCreated). Ohne Key (oder noch
 * ladend) wird ein sanfter Hinweis angezeigt.
 */
@Composable
fun GenerateDeckScreen(onCreated: (deckId: String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the application cast and the container lookup happen once while this screen
    // stays composed.
    val container = remember { (context.applicationContext as WordeckApp).container }
    val scope = rememberCoroutineScope()

    // Three-state: null = still loading, true = BYOK key present, false = missing.
    var configured by remember { mutableStateOf<Boolean?>(null) }
    var topic by remember { mutableStateOf("") }
    var deckName by remember { mutableStateOf("") }
    // Starts at 15; after that, only the slider writes it, which keeps it within 5 to 30.
    var count by remember { mutableIntStateOf(15) }
    var language by remember { mutableStateOf("de") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    // The Unit key runs this once per entry into composition. Until it assigns a value, configured
    // stays null and only the loading text shows.
    LaunchedEffect(Unit) { configured = container.llm.isConfigured() }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("KI-Deck", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
            TextButton(onClick = onBack) { Text("Zurück") }
        }
        Spacer(Modifier.height(16.dp))

        // Matching on the nullable Boolean needs exactly these three branches: null, false and
        // true.
        when (configured) {
            null -> Text("läuft…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            false -> Text(
                "Für die KI-Generierung brauchst du einen eigenen API-Schlüssel (BYOK). " +
                    "Hinterlege ihn im Einstellungen-Tab unter KI / BYOK.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            true -> {
                OutlinedTextField(
                    value = topic,
                    onValueChange = { topic = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Thema") },
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = deckName,
                    onValueChange = { deckName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Deck-Name (optional)") },
                    singleLine = true,
                )
                Spacer(Modifier.height(16.dp))
                Text("Anzahl Karten: $count", style = MaterialTheme.typography.bodyMedium)
                // With steps = 24 between 5 and 30, the slider has 26 stops, one per whole number,
                // so toInt() only drops a zero fraction; for example, 12.0 becomes 12.
                Slider(
                    value = count.toFloat(),
                    onValueChange = { count = it.toInt() },
                    valueRange = 5f..30f,
                    steps = 24,
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    listOf("de" to "Deutsch", "en" to "English").forEach { (code, label) ->
                        FilterChip(selected = language == code, onClick = { language = code }, label = { Text(label) })
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Blocks a second request while one is running, and requests with an empty or
                // whitespace-only topic.
                val enabled = !busy && topic.isNotBlank()
                Button(
                    onClick = {
                        scope.launch {
                            busy = true
                            msg = "Generiere… (kann 10–60s dauern)"
                            // Every step inside this block, including require, ends up in exactly
                            // one of onSuccess or onFailure, so nothing thrown here leaves the
                            // coroutine.
                            runCatching {
                                val cards = container.llm.generateCards(topic.trim(), count, language)
                                // An empty result throws IllegalArgumentException; its message
                                // reaches the user as "Fehlgeschlagen: …".
                                require(cards.isNotEmpty()) { "Keine Karten generiert — anderes Thema versuchen." }
                                // A blank deck name falls back to the first 40 characters of the
                                // trimmed topic; for example, a name of "  " with a topic of "
                                // Spanish verbs " gives "Spanish verbs".
                                val finalName = deckName.trim().ifBlank { topic.trim().take(40) }
                                // The deck is created before any card because each createCard
                                // needs its id. An exception in any later call skips onCreated and
                                // shows the error instead.
                                val deckId = container.repo.createDeck(finalName)
                                cards.forEach { c ->
                                    container.repo.createCard(deckId, c.type, c.fields)
                                }
                                // Returns the deck id and card count as a pair, which onSuccess
                                // destructures into its message and the navigation callback.
                                deckId to cards.size
                            }.onSuccess { (deckId, n) ->
                                msg = "✓ $n Karten erstellt"
                                // Called after msg is set, so the success text is in place before
                                // the caller navigates.
                                onCreated(deckId)
                            }.onFailure { e ->
                                msg = "Fehlgeschlagen: ${e.message}"
                            }
                            // Runs after either outcome, which re-enables the button.
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                ) {
                    // Shows the running label while busy is true, otherwise the normal button
                    // label.
                    Text(if (busy) "Generiere…" else "Deck generieren")
                }
            }
        }

        // Shown below all three configured states, and stays until the next button press
        // overwrites it.
        msg?.let {
            Spacer(Modifier.height(16.dp))
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
