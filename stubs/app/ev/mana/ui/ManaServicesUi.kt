// Stand-in for the platform library ev.mana.ui: the credits screen and the feedback form.
package ev.mana.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import androidx.compose.ui.unit.dp
import ev.mana.core.services.CreditsClient
import ev.mana.core.services.FeedbackClient
import kotlinx.coroutines.launch

@Composable
fun ManaCreditsScreen(credits: CreditsClient, onBack: () -> Unit) {
    var text by remember { mutableStateOf("läuft…") }
    LaunchedEffect(credits) {
        text = runCatching { credits.balance() }.fold({ "$it Mana" }, { "Anmelden, um dein Guthaben zu sehen." })
    }
    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Mana-Guthaben", onBack = onBack)
        Text(text, Modifier.padding(20.dp), style = MaterialTheme.typography.headlineSmall)
    }
}

/** A text field and "Senden"; an empty text is refused, a sent one calls [onSubmitted]. */
@Composable
fun ManaFeedbackForm(feedback: FeedbackClient, onSubmitted: () -> Unit) {
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Column {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Dein Feedback") },
            modifier = Modifier.fillMaxWidth().height(160.dp),
        )
        Button(onClick = {
            scope.launch {
                runCatching { feedback.send(text.trim()) }
                    .onSuccess { onSubmitted() }
                    .onFailure { error = it.message }
            }
        }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Senden") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
