/*
 * A Compose screen that creates a new deck or edits an existing one, with every form field held in
 * remembered state. In edit mode a LaunchedEffect keyed on deckId fills the fields from the
 * repository and then sets loaded; until then only the header and a loading text are shown. The
 * save button launches a coroutine that creates or updates the deck, then writes visibility and
 * the archived flag separately, and finally calls onSaved. Delete also ends in onSaved. The color
 * and category lists and hexColor are public top-level values shared beyond this screen.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ev.mana.wordeck.android.WordeckApp
import kotlinx.coroutines.launch

/**
 * Hex strings offered as swatches. The first entry is the default for new decks and for loaded
 * decks without a stored color, and it matches hexColor's fallback.
 */
val DECK_COLORS = listOf(
    "#117e39", "#2563eb", "#0891b2", "#7c3aed",
    "#db2777", "#dc2626", "#ea580c", "#65a30d",
)

/**
 * Pairs of stored category id and displayed label. Only the id goes into state and the repository;
 * the label appears only on the chip.
 */
val DECK_CATEGORIES = listOf(
    "language" to "Sprache", "medicine" to "Medizin", "science" to "Wissenschaft",
    "math" to "Mathe", "history" to "Geschichte", "law" to "Recht",
    "technology" to "Technik", "arts" to "Kunst", "music" to "Musik",
    "sport" to "Sport", "other" to "Sonstiges",
)

/**
 * The same id-to-label pairing for visibility. "private" is the initial state value for new decks.
 */
private val VISIBILITIES = listOf("private" to "Privat", "space" to "Space", "public" to "Öffentlich")

// Ungültige Hex-Werte fallen auf die erste Deck-Farbe zurück.
fun hexColor(hex: String): Color = runCatching {
    // Removes one leading '#' and parses the rest as base 16, so "#117e39" becomes 0x117E39. Any
    // non-hex input throws, and runCatching turns that into the fallback color.
    val v = hex.removePrefix("#").toLong(16)
    // OR-ing with 0xFF000000 forces the alpha byte to FF, so 0x117E39 becomes the opaque ARGB
    // value 0xFF117E39.
    Color(v or 0xFF000000)
}.getOrDefault(Color(0xFF117E39))

/**
 * Deck anlegen / bearbeiten (Name, Beschreibung, Farbe, Kategorie,
 * Sichtbarkeit, Archiviert). `deckId == null` ⇒ neu anlegen, sonst bestehendes Deck.
 */
@Composable
fun DeckEditorScreen(deckId: String?, onSaved: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // The repository comes from the application-level container. Wrapping it in remember keeps the
    // cast and lookup from repeating on each recomposition.
    val repo = remember { (context.applicationContext as WordeckApp).container.repo }
    val scope = rememberCoroutineScope()

    val isEdit = deckId != null
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var color by remember { mutableStateOf(DECK_COLORS.first()) }
    var category by remember { mutableStateOf<String?>(null) }
    var visibility by remember { mutableStateOf("private") }
    var archived by remember { mutableStateOf(false) }
    // A new deck has nothing to load, so it starts as loaded. An edit starts unloaded so that the
    // empty defaults are never shown as editable values.
    var loaded by remember { mutableStateOf(!isEdit) }
    var saving by remember { mutableStateOf(false) }

    // Bestehendes Deck laden (Edit-Modus).
    LaunchedEffect(deckId) {
        if (deckId != null) {
            // If the repository returns null, the fields keep their defaults. loaded is still set
            // to true, so the form appears anyway.
            repo.deck(deckId)?.let {
                name = it.name
                // A null description is shown as empty text. On save, blank text is turned back
                // into null.
                description = it.description ?: ""
                color = it.color ?: DECK_COLORS.first()
                category = it.category
                visibility = it.visibility
                archived = it.isArchived
            }
            loaded = true
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(
                if (isEdit) "Deck bearbeiten" else "Neues Deck",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            TextButton(onClick = onBack) { Text("Schließen") }
        }
        Spacer(Modifier.height(16.dp))

        // Returning from the Column lambda skips the whole form until loading finishes. Only the
        // title and the close button stay visible.
        if (!loaded) {
            Text("läuft…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { Text("Beschreibung (optional)") },
            modifier = Modifier.fillMaxWidth().height(96.dp),
        )

        // Farbe
        Spacer(Modifier.height(16.dp))
        Text("Farbe", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(DECK_COLORS.size) { i ->
                val hex = DECK_COLORS[i]
                // Selection is a plain string comparison. A stored color that is not in
                // DECK_COLORS highlights no swatch, but it is kept unless a swatch is tapped.
                val sel = hex == color
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(hexColor(hex))
                        .then(
                            if (sel) Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                            else Modifier
                        )
                        .clickable { color = hex },
                )
            }
        }

        // Kategorie
        Spacer(Modifier.height(16.dp))
        Text("Kategorie", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(DECK_CATEGORIES.size) { i ->
                val (id, label) = DECK_CATEGORIES[i]
                FilterChip(
                    selected = category == id,
                    onClick = { category = if (category == id) null else id },
                    label = { Text(label) },
                )
            }
        }

        // Sichtbarkeit
        Spacer(Modifier.height(16.dp))
        Text("Sichtbarkeit", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // These chips only ever assign a value, so exactly one visibility stays selected.
            VISIBILITIES.forEach { (v, l) ->
                FilterChip(selected = visibility == v, onClick = { visibility = v }, label = { Text(l) })
            }
        }

        // The archive switch exists only when editing. A new deck keeps archived = false.
        if (isEdit) {
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Archiviert", style = MaterialTheme.typography.bodyLarge)
                Switch(checked = archived, onCheckedChange = { archived = it })
            }
        }

        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                scope.launch {
                    // The blank-name and saving checks are repeated inside the coroutine because
                    // the button's enabled flag only updates after recomposition. Setting saving
                    // blocks a second tap from starting a second save.
                    if (name.isBlank() || saving) return@launch
                    saving = true
                    // For a new deck, id is the value createDeck returns. For an existing deck, id
                    // is deckId, and createDeck is skipped.
                    val id = deckId ?: repo.createDeck(
                        name = name, description = description.ifBlank { null },
                        color = color, category = category,
                    )
                    // Runs only in edit mode. It writes the same fields as createDeck, again
                    // turning a blank description into null.
                    if (deckId != null) repo.updateDeck(
                        deckId = deckId, name = name, description = description.ifBlank { null },
                        color = color, category = category,
                    )
                    // Visibility is written after create or update so that it uses the final id,
                    // whether that id is new or existing.
                    repo.setVisibility(id, visibility)
                    // setArchived is called only when the switch is on.
                    if (archived) repo.setArchived(id, true)
                    onSaved()
                }
            },
            enabled = !saving && name.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (isEdit) "Speichern" else "Deck anlegen") }

        if (isEdit) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Any failure from deleteDeck is swallowed by runCatching, and onSaved is
                        // called whether or not the delete succeeded.
                        runCatching { deckId?.let { repo.deleteDeck(it) } }
                        onSaved()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Deck löschen") }
        }
    }
}
