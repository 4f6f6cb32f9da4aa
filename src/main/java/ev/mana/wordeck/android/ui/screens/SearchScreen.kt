/*
 * Renders a search page that matches the query against local decks and the marketplace and lists
 * the hits in two sections. The query, both hit lists and the loading flag are shared between the
 * effect that fills them and the layout that reads them. Each keystroke restarts the effect. Local
 * matches update at once, while the marketplace request waits 300 ms first, so only a query that
 * stays unchanged that long reaches the server.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.domain.DeckProjection
import ev.mana.wordeck.android.data.PublicDeckEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Full-page search over the user's local decks (name + description) and the marketplace.
 * Opening a local deck calls [onOpenLocalDeck] with its id; a marketplace deck calls
 * [onOpenMarketplaceDeck] with its slug.
 */
@Composable
fun SearchScreen(onOpenLocalDeck: (String) -> Unit, onOpenMarketplaceDeck: (String) -> Unit) {
    val context = LocalContext.current
    // The container is read from the application object, which must be a WordeckApp, and remember
    // keeps it from being looked up again on recomposition.
    val container = remember { (context.applicationContext as WordeckApp).container }
    val repo = container.repo
    val marketplace = container.marketplace

    var query by remember { mutableStateOf("") }
    var localHits by remember { mutableStateOf<List<DeckProjection>>(emptyList()) }
    var serverHits by remember { mutableStateOf<List<PublicDeckEntry>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }

    // Keying on query cancels the running coroutine whenever the text changes. If "a", "ab" and
    // "abc" are typed within 300 ms, only "abc" gets past the delay and reaches browse.
    LaunchedEffect(query) {
        val q = query.trim()
        // A blank query, such as "  " trimmed to "", clears both lists and the flag so no stale
        // hits remain.
        if (q.isBlank()) { localHits = emptyList(); serverHits = emptyList(); loading = false; return@LaunchedEffect }
        // Local: filter decks by name or description.
        localHits = repo.listDecks().filter {
            // With `== true`, a null description counts as no match instead of failing.
            it.name.contains(q, ignoreCase = true) || it.description?.contains(q, ignoreCase = true) == true
        }
        // Setting loading before the delay makes the marketplace header show its running label
        // during the debounce wait as well.
        loading = true
        delay(300) // debounce per keystroke
        // runCatching also catches CancellationException. The rethrow lets a newer keystroke
        // cancel this run, so the cancelled run does not overwrite serverHits with an empty list
        // or clear loading.
        runCatching { marketplace.browse(query = q, sort = "popular") }
            .onSuccess { serverHits = it.items }
            .onFailure { if (it is CancellationException) throw it; serverHits = emptyList() } // local results still show
        // This line is reached only when the run was not cancelled. After a cancellation, the next
        // run sets the flag itself.
        loading = false
    }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Text("Suche", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Suchen…") },
            singleLine = true
        )
        Spacer(Modifier.height(16.dp))

        if (query.isBlank()) {
            Text("Tippe, um deine Decks und den Marktplatz zu durchsuchen.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (localHits.isNotEmpty()) {
                    item(key = "h-local") { SectionLabel("Deine Decks") }
                    // The "l-" and "m-" prefixes keep a deck id and a slug with the same text from
                    // colliding, since LazyColumn keys must be unique.
                    items(localHits, key = { "l-" + it.id }) { d ->
                        Card(Modifier.fillMaxWidth().clickable { onOpenLocalDeck(d.id) }) {
                            Column(Modifier.padding(16.dp)) {
                                Text(d.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                d.description?.takeIf { it.isNotBlank() }?.let { desc ->
                                    Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
                // The marketplace header is always present for a non-blank query, even when it has
                // no hits.
                item(key = "h-mp") { SectionLabel(if (loading) "Marktplatz · läuft…" else "Marktplatz") }
                items(serverHits, key = { "m-" + it.slug }) { e ->
                    Card(Modifier.fillMaxWidth().clickable { onOpenMarketplaceDeck(e.slug) }) {
                        Column(Modifier.padding(16.dp)) {
                            Text(e.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // listOfNotNull drops a missing owner. Owner null with cardCount 12
                            // gives "12 Karten", and with a display name D it gives "D · 12
                            // Karten".
                            Text(listOfNotNull(e.owner?.displayName, "${e.cardCount} Karten").joinToString(" · "),
                                style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
                // The empty message waits until loading ends, so it does not flash while the
                // request is still pending.
                if (localHits.isEmpty() && serverHits.isEmpty() && !loading) {
                    item(key = "empty") {
                        Text("Keine Treffer.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    // The top padding adds extra space above each section label, beyond the list's item spacing.
    Text(text, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 6.dp))
}
