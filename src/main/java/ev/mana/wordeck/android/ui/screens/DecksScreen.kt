/*
 * Shows the list of decks with their card and due counts and offers four ways to add decks: a new
 * deck, AI generation, a demo deck and a CSV import. The deck list lives in one shared state,
 * `rows`, which stays null until the first load and is refilled by the top-level `reload`. That
 * reload runs on every resume, on pull-to-refresh, after the demo deck is created and after a CSV
 * import. The CSV dialog keeps its own name, text, error and busy flags, and they are cleared
 * whenever it closes.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import ev.mana.ui.ManaScreenHeader
import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.android.data.WordeckRepository
import kotlinx.coroutines.launch

/** Demo-Deck mit je einer Karte pro Kartentyp. */
internal suspend fun createDemoDeck(repo: WordeckRepository) {
    // The returned id ties all five cards to this deck; each call invokes createDeck again, so
    // tapping Demo twice gives two decks with the same name.
    val id = repo.createDeck("Spanisch (Demo)", color = "#117e39")
    repo.createCard(id, "basic", mapOf("front" to "hola", "back" to "hallo"))
    repo.createCard(id, "basic-reverse", mapOf("front" to "casa", "back" to "Haus"))
    // The cloze text holds two numbered gaps, c1 and c2, in the {{cN::answer}} form.
    repo.createCard(
        id, "cloze",
        mapOf("text" to "Die Hauptstadt von {{c1::Spanien}} ist {{c2::Madrid}}."),
    )
    // The typing and multiple-choice cards store the solution under "answer" instead of "back".
    repo.createCard(id, "typing", mapOf("front" to "danke (ES)", "answer" to "gracias"))
    repo.createCard(
        id, "multiple-choice",
        mapOf("front" to "Katze (ES)", "answer" to "gato"),
    )
}

@Composable
fun DecksScreen(
    onOpenDeck: (String) -> Unit,
    onNewDeck: () -> Unit,
    onGenerate: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the repository lookup, which casts the application context to WordeckApp,
    // from running again on each recomposition.
    val repo = remember { (context.applicationContext as WordeckApp).container.repo }
    val scope = rememberCoroutineScope()
    // Kept as a MutableState rather than a delegate so the same holder can be passed to the
    // top-level reload; null means not loaded yet, which differs from an empty list.
    val rows = remember { mutableStateOf<List<DeckRow>?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var showCsv by remember { mutableStateOf(false) }
    var csvName by remember { mutableStateOf("") }
    var csvText by remember { mutableStateOf("") }
    var csvError by remember { mutableStateOf<String?>(null) }
    var importing by remember { mutableStateOf(false) }

    // A local wrapper that fixes the repo and rows arguments, so each call site below stays short.
    suspend fun reload() {
        reload(repo, rows)
    }

    // Bei jedem Resume frisch laden.
    LifecycleResumeEffect(Unit) {
        // The load runs asynchronously in the screen's scope, and the pause callback does nothing,
        // so a load started here is not stopped by pausing.
        scope.launch { reload() }
        onPauseOrDispose { }
    }

    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        ManaScreenHeader(
            "Wordeck",
            subtitle = "Deine Decks · local-first",
            topPadding = 0.dp,
            bottomPadding = 0.dp,
        )
        Spacer(Modifier.height(16.dp))
        // FlowRow wraps the four buttons onto a further line when the width is too small for all
        // of them.
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ManaButton("+ Neu", onClick = onNewDeck)
            ManaButton("✨ KI", onClick = onGenerate, variant = ManaButtonVariant.Outline)
            ManaButton("Demo", variant = ManaButtonVariant.Outline) {
                // The reload follows the creation inside the same coroutine, so the new deck
                // appears only once all five cards are written.
                scope.launch {
                    createDemoDeck(repo)
                    reload()
                }
            }
            ManaButton("CSV", variant = ManaButtonVariant.Outline) {
                showCsv = true
            }
        }
        Spacer(Modifier.height(16.dp))

        if (showCsv) {
            // remember keeps one lambda instance across recompositions; it resets every dialog
            // field, so reopening starts empty.
            val closeCsv: () -> Unit = remember {
                {
                    showCsv = false; csvName = ""; csvText = ""; csvError = null
                }
            }
            AlertDialog(
                onDismissRequest = closeCsv,
                confirmButton = {
                    ManaButton("Importieren", onClick = {
                        scope.launch {
                            // With blank content, only the error is set and the dialog stays open.
                            if (csvText.isBlank()) {
                                csvError = "Bitte CSV-Inhalt einfügen."
                            } else if (!importing) {
                                // A second tap while this import runs imports nothing more.
                                importing = true
                                // Column index 1 is passed as the back field and skipHeader is
                                // true; csvName is passed as typed, even if it is empty.
                                repo.importCsv(
                                    deckName = csvName,
                                    csvText = csvText,
                                    fieldMap = mapOf("back" to 1),
                                    skipHeader = true,
                                )
                                // These resets repeat closeCsv and also clear importing, and they
                                // run only after importCsv returns.
                                showCsv = false
                                csvName = ""
                                csvText = ""
                                csvError = null
                                importing = false
                                reload()
                            }
                        }
                    })
                },
                dismissButton = { TextButton(onClick = closeCsv) { Text("Schließen") } },
                title = { Text("CSV importieren") },
                text = {
                    Column {
                        Text(
                            "Pro Zeile: vorne,hinten[,typ]. Typ optional " +
                                "(basic, basic-reverse, cloze, typing, multiple-choice).",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = csvName,
                            onValueChange = { csvName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Deck-Name") },
                            singleLine = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = csvText,
                            onValueChange = { csvText = it },
                            modifier = Modifier.fillMaxWidth().height(160.dp),
                            label = { Text("CSV-Inhalt") },
                        )
                        // The copy to a local val allows a smart cast, because csvError is a
                        // delegated var.
                        val error = csvError
                        if (error != null) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                error,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                },
            )
        }

        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The indicator is shown only for the duration of the reload, since the flag
                    // is cleared right after it returns.
                    refreshing = true
                    reload()
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            val list = rows.value
            when {
                list == null -> Text(
                    "läuft…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The hint sits inside a scrollable LazyColumn so the pull gesture can still reach
                // PullToRefreshBox when there are no decks.
                list.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        Text(
                            "Noch keine Decks. „Demo“ legt ein Beispiel-Deck an — " +
                                "„+ Neu“ bzw. „KI“ erzeugen eins aus einem Lehrbuch-Ausschnitt.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by deck id keeps each item's identity stable when a reload replaces
                    // the list.
                    items(list, key = { it.deck.id }) { row ->
                        DeckRowItem(row, onOpenDeck)
                    }
                }
            }
        }
    }
}

/** Every deck with its card and due counts, published to [rows] once all are counted. */
internal suspend fun reload(repo: WordeckRepository, rows: MutableState<in List<DeckRow>>) {
    // Counts are fetched one deck after another, two calls each, so three decks take one list call
    // plus six count calls. The contravariant parameter accepts the screen's
    // MutableState<List<DeckRow>?>.
    rows.value = repo.listDecks().map { deck ->
        DeckRow(deck, repo.cardCount(deck.id), repo.dueCount(deck.id))
    }
}
