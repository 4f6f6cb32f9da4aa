package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ev.mana.ui.ManaTopBar
import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.domain.DeckProjection
import kotlinx.coroutines.launch

/** Geteilter Text wird die Vorderseite einer neuen Karte im gewählten Deck; die Rückseite kommt hier dazu. */
@Composable
fun ShareConsumeScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val app = remember { context.applicationContext as WordeckApp }
    val repo = app.container.repo
    val scope = rememberCoroutineScope()
    val shared = remember { app.pendingShareText.orEmpty() }
    var decks by remember { mutableStateOf<List<DeckProjection>>(emptyList()) }
    var deckId by remember { mutableStateOf<String?>(null) }
    var back by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        decks = repo.listDecks()
        deckId = decks.firstOrNull()?.id
    }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Als Karte speichern", onBack = { app.pendingShareText = null; onClose() })
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Vorderseite", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
            Text(shared, style = MaterialTheme.typography.bodyLarge)
            OutlinedTextField(back, onValueChange = { back = it }, label = { Text("Back") }, modifier = Modifier.fillMaxWidth())
            Text("Deck", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
            if (decks.isEmpty()) Text("Noch keine Decks — leg zuerst eins an.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                decks.forEach { d -> FilterChip(selected = deckId == d.id, onClick = { deckId = d.id }, label = { Text(d.name) }) }
            }
            val target = deckId
            Button(
                enabled = target != null && shared.isNotBlank() && back.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        repo.createCard(target!!, "basic", mapOf("front" to shared.trim(), "back" to back.trim()))
                        app.pendingShareText = null
                        onClose()
                    }
                },
            ) { Text("Karte speichern") }
        }
    }
}
