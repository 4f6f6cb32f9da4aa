package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.android.data.MarketplaceCard
import ev.mana.wordeck.android.data.PublicDeckDetail
import ev.mana.wordeck.android.data.REPORT_CATEGORIES
import kotlinx.coroutines.launch

/** Ein öffentliches Deck: Details, Besitzer, Karten; übernehmen, melden, Autor blockieren. */
@Composable
fun PublicDeckScreen(slug: String, onBackClick: () -> Unit) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as WordeckApp).container }
    val marketplace = container.marketplace
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<PublicDeckDetail?>(null) }
    var cards by remember { mutableStateOf<List<MarketplaceCard>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var reporting by remember { mutableStateOf(false) }

    LaunchedEffect(slug) {
        runCatching { marketplace.deck(slug) to marketplace.cards(slug) }
            .onSuccess { (d, c) -> detail = d; cards = c }
            .onFailure { error = "Deck nicht gefunden: ${it.message}" }
    }

    fun act(done: String, action: suspend () -> Unit) {
        scope.launch { message = runCatching { action() }.fold({ done }, { "Fehlgeschlagen: ${it.message}" }) }
    }

    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(detail?.deck?.title ?: slug, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
            TextButton(onClick = onBackClick) { Text("Zurück") }
        }
        val d = detail
        if (d == null) {
            Text(error ?: "läuft…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        d.deck.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Text(
            listOfNotNull(
                d.owner?.let { "von ${it.displayName.ifBlank { it.slug }}" + if (it.verifiedMana) " ✓" else "" },
                d.deck.language, d.deck.license.ifBlank { null }, d.latestVersion?.let { "v${it.semver}" }, "${cards.size} Karten",
            ).joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                act("✓ In deine Decks übernommen") {
                    val repo = container.repo
                    val deckId = repo.createDeck(d.deck.title, d.deck.description, category = d.deck.category)
                    cards.forEach { repo.createCard(deckId, if (it.type == "type-in") "typing" else it.type, it.fields) }
                }
            }) { Text("Übernehmen") }
            OutlinedButton(onClick = { reporting = true }) { Text("Melden") }
            d.owner?.let { owner ->
                OutlinedButton(onClick = { act("Autor blockiert.") { marketplace.blockAuthor(owner.slug) } }) { Text("Autor blockieren") }
            }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(cards) { c ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text(typeLabel(c.type), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                        Text(c.fields["front"] ?: c.fields["text"] ?: "—", style = MaterialTheme.typography.bodyMedium)
                        (c.fields["back"] ?: c.fields["answer"])?.let {
                            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }

    if (reporting) {
        var category by remember { mutableStateOf(REPORT_CATEGORIES.first().first) }
        var comment by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { reporting = false },
            title = { Text("Deck melden") },
            text = {
                Column {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        REPORT_CATEGORIES.forEach { (id, label) ->
                            FilterChip(selected = category == id, onClick = { category = id }, label = { Text(label) })
                        }
                    }
                    OutlinedTextField(value = comment, onValueChange = { comment = it }, label = { Text("Kommentar (optional)") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    reporting = false
                    scope.launch {
                        message = runCatching { marketplace.reportDeck(slug, category, comment) }
                            .fold({ if (it.alreadyReported) "Schon gemeldet." else "Gemeldet — danke." }, { "Fehlgeschlagen: ${it.message}" })
                    }
                }) { Text("Senden") }
            },
            dismissButton = { TextButton(onClick = { reporting = false }) { Text("Abbrechen") } },
        )
    }
}
