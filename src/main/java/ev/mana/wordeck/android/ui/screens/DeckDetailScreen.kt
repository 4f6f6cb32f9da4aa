/*
 * Shows one deck's header, counts, action buttons and card list, and loads them from the
 * repository held by the application's container. The three state holders are filled by reload
 * each time the screen resumes, and the buttons' enabled flags follow from them. Deck deletion and
 * card loads run in the composable's coroutine scope. CSV export turns the loaded cards into
 * per-type rows with toCsv and csvEsc, then hands the text to the system share sheet.
 */
package ev.mana.wordeck.android.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import ev.mana.wordeck.android.data.WordeckRepository
import ev.mana.wordeck.domain.CardProjection
import kotlinx.coroutines.launch

@Composable
fun DeckDetailScreen(
    deckId: String,
    onLearn: () -> Unit,
    onAddCard: () -> Unit,
    onEditCard: (cardId: String) -> Unit,
    onEditDeck: () -> Unit,
    onPublish: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the cast and lookup run once per composition; the cast throws if the
    // application class is not WordeckApp.
    val repo = remember { (context.applicationContext as WordeckApp).container.repo }
    val scope = rememberCoroutineScope()
    // The holders are kept as well as the delegated vars because CardRowContent receives the
    // MutableState objects themselves rather than their current values.
    val nameState = remember { mutableStateOf("") }
    var deckName by nameState
    // Null means the first load has not finished yet, which differs from an empty deck.
    val cardsState = remember { mutableStateOf<List<CardProjection>?>(null) }
    var cards by cardsState
    val dueState = remember { mutableStateOf(0) }
    var dueCount by dueState

    // Reload whenever the screen resumes.
    LifecycleResumeEffect(deckId) {
        // Each resume starts a fresh load, and a new deckId restarts the effect; nothing needs
        // undoing on pause, but the block must still end with onPauseOrDispose.
        scope.launch { reload(repo, deckId, { deckName = it }, { cards = it }, { dueCount = it }) }
        onPauseOrDispose {}
    }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(deckName, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineMedium)
            TextButton(onClick = onBack) { Text("←") }
        }
        // Before the first load this reads "0 Karten" because cards is still null.
        Text(
            "${cards?.size ?: 0} Karten · $dueCount fällig",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onLearn, enabled = dueCount > 0) {
                Text(if (dueCount > 0) "Lernen ($dueCount fällig)" else "Lernen")
            }
            OutlinedButton(onClick = onAddCard) { Text("+ Karte") }
            OutlinedButton(onClick = onEditDeck) { Text("Deck bearbeiten") }
            // Stays disabled until cards have loaded and the deck has at least one card.
            OutlinedButton(onClick = onPublish, enabled = (cards?.size ?: 0) > 0) { Text("Teilen") }
            OutlinedButton(
                onClick = { exportCsv(context, deckName, toCsv(repo, cards ?: emptyList())) },
                enabled = (cards?.isNotEmpty() == true),
            ) { Text("Export CSV") }
        }
        Spacer(Modifier.height(16.dp))

        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val list = cards ?: emptyList()
            // Keying by card id lets Compose keep each row's identity when a reload returns a
            // reordered or shorter list.
            items(list, key = { it.id }) { c ->
                // The row shows the preview and type and deletes the card with its "X".
                Card(onClick = { onEditCard(c.id) }, modifier = Modifier.fillMaxWidth()) {
                    CardRowContent(scope, repo, c, deckId, nameState, cardsState, dueState)
                }
            }
        }
        OutlinedButton(
            onClick = { scope.launch { repo.deleteDeck(deckId); onBack() } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Deck löschen") }
    }
}

internal suspend fun reload(
    repo: WordeckRepository,
    deckId: String,
    setName: (String) -> Unit,
    setCards: (List<CardProjection>) -> Unit,
    setDue: (Int) -> Unit,
) {
    // A deck the repository cannot find is shown under the name "Deck"; the three values are
    // fetched and set one after another, name first.
    setName(repo.deck(deckId)?.name ?: "Deck")
    setCards(repo.listCards(deckId))
    setDue(repo.dueCount(deckId))
}

/** One-line content preview, at most 60 characters. */
internal fun preview(repo: WordeckRepository, card: CardProjection): String {
    val f = repo.parseFields(card.fieldsJson)
    // Fields {"text":"abc"} with no front give "abc"; a 100-character front is cut to its first 60
    // characters.
    return (f["front"] ?: f["text"] ?: f["answer"] ?: "—").take(60)
}

/**
 * Only values containing a comma, quote or newline are quoted, with inner quotes doubled: a"b,c
 * becomes "a""b,c".
 */
private fun csvEsc(v: String): String =
    if (v.any { it == ',' || it == '"' || it == '\n' }) "\"${v.replace("\"", "\"\"")}\"" else v

/** Per-type front,back,type CSV rows. */
private fun toCsv(repo: WordeckRepository, cards: List<CardProjection>): String =
    cards.joinToString("\n") { c ->
        val f = repo.parseFields(c.fieldsJson)
        // Cloze cards put their text first with an empty second column, typing and multiple-choice
        // use front and answer, and every other type uses front and back; missing fields become
        // empty. Rows are joined by newlines with no header row.
        val (a, b) = when (c.type) {
            "cloze" -> f["text"].orEmpty() to ""
            "typing", "multiple-choice" -> f["front"].orEmpty() to f["answer"].orEmpty()
            else -> f["front"].orEmpty() to f["back"].orEmpty()
        }
        "${csvEsc(a)},${csvEsc(b)},${c.type}"
    }

/** Share the deck as CSV via the system share sheet. */
private fun exportCsv(context: Context, deckName: String, csv: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_SUBJECT, "$deckName.csv")
        // The whole CSV travels as plain text in the share intent rather than as a file.
        putExtra(Intent.EXTRA_TEXT, csv)
    }
    // Any exception from starting the chooser is discarded, so a failed launch does nothing
    // visible.
    runCatching { context.startActivity(Intent.createChooser(intent, "Deck exportieren")) }
}
