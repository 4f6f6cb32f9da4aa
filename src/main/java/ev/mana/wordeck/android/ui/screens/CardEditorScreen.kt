/*
 * Shows a form for creating or editing one card, keeping the type and every input in Compose
 * state. When a card id is given, the card is read from the app container's repository before the
 * form appears. The type decides which inputs are shown. fieldsFor turns the inputs into the field
 * map that valid checks to enable saving and that the save handler passes to the repository. An
 * optional assist button asks container.llm for a suggestion and writes it into the answer or back
 * input.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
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
import ev.mana.wordeck.domain.Cloze
import kotlinx.coroutines.launch

/** Neue Karte erstellen oder bestehende bearbeiten — Typ-Chips + Felder. */
@Composable
fun CardEditorScreen(deckId: String, cardId: String?, onSaved: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // The container is remembered, so the cast of the application context to WordeckApp runs once,
    // not on every recomposition.
    val container = remember { (context.applicationContext as WordeckApp).container }
    val repo = container.repo
    val scope = rememberCoroutineScope()
    // A non-null cardId sets the title, hides the type chips, picks changeCardType over createCard
    // and makes the form wait for loading.
    val editing = cardId != null

    // A new card starts as "basic" with empty inputs, so the save button stays disabled until both
    // front and back hold text.
    var type by remember { mutableStateOf("basic") }
    var front by remember { mutableStateOf("") }
    var back by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // When creating, loaded starts true and the form shows at once; when editing, "läuft…" shows
    // until the effect below sets it.
    var loaded by remember { mutableStateOf(!editing) }
    var assistBusy by remember { mutableStateOf(false) }
    var assistMsg by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    // Bestehende Karte laden und Felder in die passenden Eingabefelder mappen.
    LaunchedEffect(cardId) {
        if (cardId != null) {
            // If the repository finds no card, the defaults stay but loaded is still set, so an
            // empty basic form appears under the editing title.
            repo.card(cardId)?.let { c ->
                type = c.type
                val f = repo.parseFields(c.fieldsJson)
                // A key the card lacks becomes an empty string; a card holding only "text" leaves
                // front, back and answer empty.
                front = f["front"] ?: ""
                back = f["back"] ?: ""
                answer = f["answer"] ?: ""
                text = f["text"] ?: ""
            }
        }
        loaded = true
    }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                if (editing) "Karte bearbeiten" else "Neue Karte",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            TextButton(onClick = onBack) { Text("✕") }
        }

        Spacer(Modifier.height(16.dp))

        if (!loaded) {
            Text("läuft…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Typ-Auswahl nur beim Erstellen
            if (!editing) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping a chip changes only the type, so text already typed carries over;
                    // switching from basic to typing keeps the front.
                    TYPES.forEach { (value, label) ->
                        FilterChip(
                            selected = type == value,
                            onClick = { type = value },
                            label = { Text(label) },
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // Each branch shows exactly the inputs that fieldsFor reads for the same type, so
            // nothing hidden is saved or checked.
            when (type) {
                "cloze" -> {
                    OutlinedTextField(text, onValueChange = { text = it }, label = { Text("Text mit Lücken") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    Text("Markiere Lücken mit {{c1::Antwort}} — jede c-Nummer wird ein Review.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                "typing", "multiple-choice" -> {
                    OutlinedTextField(front, onValueChange = { front = it }, label = { Text("Front (Frage)") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(answer, onValueChange = { answer = it }, label = { Text("Antwort (Literal/Text)") }, modifier = Modifier.fillMaxWidth())
                }
                else -> {
                    OutlinedTextField(front, onValueChange = { front = it }, label = { Text("Front") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(back, onValueChange = { back = it }, label = { Text("Back") }, modifier = Modifier.fillMaxWidth())
                }
            }

            // KI-Vorschlag für die Antwort/Rückseite — optional, braucht einen Key in den Einstellungen.
            if (type != "cloze" && front.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            assistBusy = true; assistMsg = null
                            // This early return clears the busy flag itself, because it skips the
                            // reset at the end of the coroutine.
                            if (!container.llm.isConfigured()) {
                                assistMsg = "Kein API-Schlüssel — in Einstellungen → KI / BYOK hinterlegen."; assistBusy = false; return@launch
                            }
                            // Any exception from the request becomes a message. A result goes to
                            // answer for typing and multiple-choice and to back otherwise,
                            // matching the input shown.
                            runCatching { container.llm.suggestExample(front.trim()) }
                                .onSuccess { s -> if (type == "typing" || type == "multiple-choice") answer = s else back = s }
                                .onFailure { assistMsg = "Vorschlag fehlgeschlagen: ${it.message}" }
                            assistBusy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !assistBusy,
                ) { Text(if (assistBusy) "KI denkt…" else "✨ KI-Vorschlag für die Antwort") }
                // The message stays on screen until the next tap on the assist button clears it.
                assistMsg?.let { Spacer(Modifier.height(6.dp)); Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            }

            Spacer(Modifier.height(20.dp))
            // This is recomputed on each recomposition, so the button follows every keystroke.
            val enabled = valid(type, front, back, text, answer)
            Button(
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        // A second tap launches another coroutine, which finds saving set and
                        // returns, so the card is saved and the screen left once.
                        if (saving) return@launch
                        saving = true
                        // The field map is built from the state at the moment of the tap, with
                        // every value trimmed.
                        val fields = fieldsFor(type, front, back, text, answer)
                        // Editing keeps the card's own type (the type chips are shown only when
                        // creating) and stamps a review slot for each face that the edit adds.
                        if (cardId == null) repo.createCard(deckId, type, fields) else repo.changeCardType(cardId, type, fields)
                        // onSaved runs only after the repository call has returned inside the
                        // coroutine.
                        onSaved()
                    }
                },
            ) { Text(if (editing) "Speichern" else "Karte speichern") }
        }
    }
}

/**
 * This list pairs each stored type string with its chip label and sets the chip order; typeLabel
 * reads it too.
 */
private val TYPES = listOf("basic" to "Basic", "basic-reverse" to "Basic±", "cloze" to "Cloze", "typing" to "Tippen", "multiple-choice" to "Multiple")

/**
 * Only the values the type uses are kept. For example, typing with front " Hund " and answer "dog"
 * gives {front=Hund, answer=dog}, and back is dropped.
 */
private fun fieldsFor(type: String, front: String, back: String, text: String, answer: String): Map<String, String> = when (type) {
    "cloze" -> mapOf("text" to text.trim())
    "typing", "multiple-choice" -> mapOf("front" to front.trim(), "answer" to answer.trim())
    // "basic", "basic-reverse" and any other type string loaded from a card show the front and
    // back inputs, so they save them.
    else -> mapOf("front" to front.trim(), "back" to back.trim())
}

/**
 * The check runs on the trimmed map, so text made only of whitespace counts as empty. For example,
 * basic with front "a" and back "  " gives back "", which returns false.
 */
private fun valid(type: String, front: String, back: String, text: String, answer: String): Boolean {
    val f = fieldsFor(type, front, back, text, answer)
    if (f.values.any { it.isEmpty() }) return false
    // Cloze text must also make Cloze.subIndexCount report more than zero, so non-empty text in
    // which it finds no gap cannot be saved.
    if (type == "cloze" && Cloze.subIndexCount(text) <= 0) return false
    return true
}

/** The chip label of a card type, or the type itself when it has none. */
internal fun typeLabel(type: String): String = TYPES.firstOrNull { it.first == type }?.second ?: type
