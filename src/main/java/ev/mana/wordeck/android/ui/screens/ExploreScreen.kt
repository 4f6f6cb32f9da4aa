package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import ev.mana.wordeck.android.data.ExploreResponse
import ev.mana.wordeck.android.data.PublicDeckEntry

/** Entdecken: empfohlene und beliebte Decks des Marktplatzes, dazu der Weg zur Liste aller Decks. */
@Composable
fun ExploreScreen(onPublicClick: (String) -> Unit, onBrowseClick: () -> Unit) {
    val context = LocalContext.current
    val marketplace = remember { (context.applicationContext as WordeckApp).container.marketplace }
    var explore by remember { mutableStateOf<ExploreResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        runCatching { marketplace.explore() }
            .onSuccess { explore = it }
            .onFailure { error = "Marktplatz nicht erreichbar: ${it.message}" }
    }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Text("Entdecken", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        OutlinedButton(onClick = onBrowseClick, modifier = Modifier.padding(vertical = 12.dp)) { Text("Alle Decks durchsuchen") }
        val data = explore
        when {
            error != null -> Text(error.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            data == null -> Text("läuft…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                listOf("Empfohlen" to data.featured, "Beliebt" to data.trending).forEach { (label, decks) ->
                    if (decks.isNotEmpty()) {
                        item(key = "h-$label") { Text(label, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary) }
                        items(decks, key = { "$label-${it.slug}" }) { PublicDeckRow(it, onPublicClick) }
                    }
                }
                if (data.featured.isEmpty() && data.trending.isEmpty()) {
                    item(key = "empty") { Text("Noch keine öffentlichen Decks.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
    }
}

/** A marketplace deck in a list: title, owner and card count; a tap opens it. */
@Composable
internal fun PublicDeckRow(entry: PublicDeckEntry, onPublicClick: (String) -> Unit) {
    Card(onClick = { onPublicClick(entry.slug) }, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(entry.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(entry.owner?.displayName, "${entry.cardCount} Karten", "★ ${entry.starCount}").joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
