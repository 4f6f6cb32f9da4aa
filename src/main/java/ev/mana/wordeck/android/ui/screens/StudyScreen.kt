/*
 * Shows the decks that have cards due and passes the chosen deck id, or ALL_DECKS, to the caller's
 * onStudyDeck callback. The due rows are fetched from the app's repository into nullable state,
 * and that state picks one of three views: loading, empty, or a list of buttons.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.android.data.DueDeckRow
import kotlinx.coroutines.launch

@Composable
fun StudyScreen(onStudyDeck: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered, so the repository is looked up once per composition; the cast throws if the
    // application object is not a WordeckApp.
    val repo = remember { (context.applicationContext as WordeckApp).container.repo }
    val scope = rememberCoroutineScope()
    // Null means "not loaded yet", which is kept apart from an empty list meaning nothing is due.
    var decks by remember { mutableStateOf<List<DueDeckRow>?>(null) }
    // Reload the due decks every time the screen is resumed
    LifecycleResumeEffect(Unit) { scope.launch { decks = repo.dueDecks() }; onPauseOrDispose { } }
    Column(modifier = Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Lernen", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        // While loading this is 0, so the header reads as nothing due; rows with 3 and 5 due give
        // 8.
        val total = decks?.sumOf { it.due } ?: 0
        Text(if (total > 0) "$total Karten heute fällig" else "Heute nichts fällig 🎉", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(16.dp))
        // Copied into a local so the when branches can smart-cast it, which a delegated var does
        // not allow.
        val current = decks
        when {
            current == null -> Text("läuft…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            current.isEmpty() -> Text("Keine fälligen Karten. Leg Decks an oder warte bis morgen.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> {
                // Shown only when two or more decks have due cards, and it passes ALL_DECKS
                // instead of a deck id.
                if (current.size > 1) {
                    Button(onClick = { onStudyDeck(ALL_DECKS) }, modifier = Modifier.fillMaxWidth()) { Text("Alles lernen ($total)") }
                    Spacer(Modifier.height(16.dp))
                }
                // Keys by deck id so rows keep their identity across reloads; LazyColumn throws if
                // two rows share an id.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) { items(current, key = { it.deck.id }) { row -> Button(onClick = { onStudyDeck(row.deck.id) }, modifier = Modifier.fillMaxWidth()) { Text("${row.deck.name} (${row.due})") } } }
            }
        }
    }
}
