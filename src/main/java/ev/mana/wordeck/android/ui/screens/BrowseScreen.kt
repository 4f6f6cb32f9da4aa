package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.android.data.BrowseResponse
import kotlinx.coroutines.delay

private val SORTS = listOf("recent" to "Neu", "popular" to "Beliebt")

/** Alle Decks des Marktplatzes: Suche und Sortierung. */
@Composable
fun BrowseScreen(onPublicClick: (String) -> Unit, onBackClick: () -> Unit) {
    val context = LocalContext.current
    val marketplace = remember { (context.applicationContext as WordeckApp).container.marketplace }
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf("recent") }
    var page by remember { mutableStateOf<BrowseResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on query and sort; a query left unchanged for 300 ms reaches the marketplace.
    LaunchedEffect(query, sort) {
        delay(300)
        runCatching { marketplace.browse(query = query.trim(), sort = sort) }
            .onSuccess { page = it; error = null }
            .onFailure { error = "Marktplatz nicht erreichbar: ${it.message}" }
    }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Marktplatz", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
            TextButton(onClick = onBackClick) { Text("Zurück") }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Decks suchen…") },
            singleLine = true,
        )
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SORTS.forEach { (id, label) -> FilterChip(selected = sort == id, onClick = { sort = id }, label = { Text(label) }) }
        }
        val result = page
        when {
            error != null -> Text(error.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            result == null -> Text("läuft…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            result.items.isEmpty() -> Text("Keine Treffer.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item(key = "total") { Text("${result.total} Decks", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                items(result.items, key = { it.slug }) { PublicDeckRow(it, onPublicClick) }
            }
        }
    }
}
