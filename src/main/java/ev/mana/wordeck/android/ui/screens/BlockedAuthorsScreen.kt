/*
 * Shows the user's blocked authors and lets each one be unblocked. On first composition a one-off
 * effect calls reload, which fetches the list through the app container's marketplace client and
 * writes the result into two remembered state holders: one for the list and one for an error
 * message. The body reads those holders and picks one of four views: a loading line, the error
 * text, an empty-list message, or one card per entry. Each card's button launches a coroutine that
 * unblocks the author and then calls reload again. The shown list therefore always comes from a
 * fresh fetch rather than from removing the entry locally.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.android.data.BlockEntry

import kotlinx.coroutines.launch

// Blockierte Autoren: Liste + entblocken.
@Composable
fun BlockedAuthorsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Casting applicationContext to WordeckApp means this screen only works when the app's
    // Application class is WordeckApp; remember keeps one client across recompositions.
    val client = remember { (context.applicationContext as WordeckApp).container.marketplace }
    val scope = rememberCoroutineScope()
    // Null means no fetch has finished yet, which the when below treats as loading, while an empty
    // list means a fetch has finished.
    val blocks = remember { mutableStateOf<List<BlockEntry>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        runCatching { client.myBlocks() }
            .onSuccess {
                blocks.value = it
                error.value = null
            }
            .onFailure {
                // On any failure the list is set to empty rather than left null, so the loading
                // line goes away and the error branch takes over.
                blocks.value = emptyList<BlockEntry>()
                error.value = "Liste braucht einen Login."
            }
    }

    // The Unit key makes the fetch run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Blockierte Autoren",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary
            )
            TextButton(onClick = onBack) { Text("Fertig") }
        }
        Spacer(Modifier.height(16.dp))

        val list = blocks.value
        val errText = error.value
        when {
            list == null -> Text(
                text = "läuft…",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The error check comes before the emptiness check because a failed fetch also leaves
            // an empty list.
            errText != null -> Text(
                text = errText,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            list.isEmpty() -> Text(
                text = "Keine blockierten Autoren.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by slug keeps each card's identity stable when reload replaces the whole
                // list.
                items(list, key = { it.authorSlug }) { entry ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(14.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Falls back to the slug when the display name is empty or only
                            // whitespace.
                            Text(entry.displayName.ifBlank { entry.authorSlug })
                            TextButton(onClick = {
                                scope.launch {
                                    // A failed unblock is caught and ignored; the reload that
                                    // follows still runs, so the list shows whatever myBlocks now
                                    // returns.
                                    runCatching { client.unblockAuthor(entry.authorSlug) }
                                    reload()
                                }
                            }) { Text("Entblocken") }
                        }
                    }
                }
            }
        }
    }
}
