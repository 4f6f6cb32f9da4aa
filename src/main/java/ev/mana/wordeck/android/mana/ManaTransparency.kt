/*
 * Lists the open-source frameworks, libraries and services the app relies on and renders them as a
 * collapsible credits block. MANA_TRANSPARENZ_ENTRIES holds the flat credit data, and
 * MANA_TRANSPARENZ_SECTIONS fixes which category keys are shown and in what order.
 * ManaTransparencySection joins the two at composition time by filtering the entries for each
 * section. The only mutable state is the expanded flag inside the composable; both lists are fixed
 * once the file is loaded.
 */
package ev.mana.wordeck.android.mana

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shown as the first line of the expanded body, above all groups.
 */
const val MANA_TRANSPARENZ_INTRO =
    "wordeck ist quelloffen (AGPL-3.0). Danke an die offenen Projekte, " +
"auf denen die App steht — hier liegt offen, worauf sie läuft."

/**
 * The renderer filters this list without sorting, so declaration order is kept within each group.
 * An entry's category must match a key in MANA_TRANSPARENZ_SECTIONS, or the entry is never
 * displayed. The renderer shows description when it is set and falls back to why only when
 * description is null.
 */
val MANA_TRANSPARENZ_ENTRIES: List<ManaCredit> = listOf(
    // Frameworks
    ManaCredit(
        category = "framework", name = "Jetpack Compose",
        description = "UI-Toolkit der Android-Apps", license = "Apache-2.0",
        url = "https://developer.android.com/jetpack/compose",
        why = null,
    ),
    ManaCredit(
        category = "framework", name = "Kotlin",
        description = "Sprache der Android-Apps", license = "Apache-2.0",
        url = "https://kotlinlang.org",
        why = null,
    ),
    // Bibliotheken
    ManaCredit(
        category = "library", name = "AndroidX / Jetpack",
        description = "Compose, Lifecycle, Activity, Navigation, Core.", license = "Apache-2.0",
        url = "https://developer.android.com/jetpack",
        why = null,
    ),
    ManaCredit(
        category = "library", name = "Coil",
        description = "Bild-Laden (Deck-Cover).", license = "Apache-2.0",
        url = "https://coil-kt.github.io/coil/",
        why = null,
    ),
    ManaCredit(
        category = "library", name = "DataStore",
        description = "Einstellungen.", license = "Apache-2.0",
        url = "https://developer.android.com/topic/libraries/architecture/datastore",
        why = null,
    ),
    ManaCredit(
        category = "library", name = "Glance",
        description = "Widget.", license = "Apache-2.0",
        url = "https://developer.android.com/jetpack/androidx/releases/glance",
        why = null,
    ),
    ManaCredit(
        category = "library", name = "kotlinx",
        description = "Coroutines, Serialization, DateTime.", license = "Apache-2.0",
        url = "https://github.com/Kotlin",
        why = null,
    ),
    ManaCredit(
        category = "library", name = "Ktor",
        description = "Sync-/Marktplatz-Client.", license = "Apache-2.0",
        url = "https://ktor.io",
        why = null,
    ),
    ManaCredit(
        category = "library", name = "mana-kotlin (core · ui · event-sync · llm)",
        description = "Eigene geteilte mana-Bausteine " +
"(Auth, UI, verschlüsselter Sync, KI-Karten server/lokal).", license = "AGPL-3.0",
        url = "https://code.example/maintainer",
        why = null,
    ),
    ManaCredit(
        category = "library", name = "Room",
        description = "Lokale Datenbank (Karten & Lernstand).", license = "Apache-2.0",
        url = "https://developer.android.com/training/data-storage/room",
        why = null,
    ),
    // Dienste (selbst gehostet)
    ManaCredit(
        category = "infra", name = "mana-Sync & Marktplatz (selbst gehostet)",
        description = "Deck-Sync (E2E) und der öffentliche Karten-Marktplatz " +
"auf vereinseigenen Servern.", license = "AGPL-3.0",
        url = "https://verein.example",
        why = null,
    ),
    // Bewusst externe Dienste
    ManaCredit(
        category = "saas-exception", name = "Firebase Cloud Messaging (FCM)",
        description = null,
        license = "proprietär",
        url = "https://firebase.google.com/products/cloud-messaging",
        why = "Push-Erinnerungen auf Android über Googles Dienst — " +
"nur Zustellanstoß, keine Inhalte.",
    ),
)

/**
 * Each pair maps a category key to its visible heading, and the list order is the display order. A
 * key with no matching entries is skipped, so a heading never appears without items under it.
 */
private val MANA_TRANSPARENZ_SECTIONS = listOf(
    "framework" to "Frameworks",
    "library" to "Bibliotheken",
    "infra" to "Dienste (selbst gehostet)",
    "saas-exception" to "Bewusst externe Dienste",
)

/** "Danke & Transparenz" — Header per Tipp ein-/ausklappen, Links extern öffnen. */
@Composable
fun ManaTransparencySection() {
    // Read during composition so the click lambdas below can hand links to the platform's URI
    // handler.
    val uriHandler = LocalUriHandler.current
    // Held with remember rather than saved state, so the block starts collapsed each time it
    // enters composition and the flag is not restored after activity recreation.
    var expanded by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // The whole header row is the tap target, not just the title, so tapping the arrow also
        // toggles the block.
        Row(
            Modifier.fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the remaining width, which pushes the arrow to the
            // row's right edge.
            Text(
                text = "Danke & Transparenz",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f),
            )
            // The arrow points down when expanded and right when collapsed, mirroring the flag.
            Text(
                text = if (expanded) "▾" else "▸",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Nothing below the header is composed while collapsed.
        if (expanded) {
            Text(
                text = MANA_TRANSPARENZ_INTRO,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // Each section rescans the full entry list; four sections over twelve entries make 48
            // category comparisons per recomposition of the expanded block.
            for ((category, label) in MANA_TRANSPARENZ_SECTIONS) {
                val inGroup = MANA_TRANSPARENZ_ENTRIES.filter { it.category == category }
                if (inGroup.isEmpty()) continue
                Text(
                    text = label,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                )
                for (entry in inGroup) {
                    val url = entry.url
                    // The click is disabled when url is null, so such an entry has no ripple and
                    // no action. The lambda reads entry.url again and opens it only if it is
                    // non-null.
                    Column(
                        Modifier.fillMaxWidth()
                            .clickable(enabled = url != null) { entry.url?.let { uriHandler.openUri(it) } }
                            .padding(vertical = 6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                text = entry.name,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                            )
                            // When the license is null, the suffix is dropped entirely and only
                            // the name remains in the row.
                            if (entry.license != null) {
                                Text(
                                    text = "  ·  ${entry.license}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // description wins over why. The FCM entry has a null description, so its
                        // why text is what shows. An entry with both set shows only its
                        // description, and one with neither gets no second line.
                        val line = entry.description ?: entry.why
                        if (line != null) {
                            Text(
                                text = line,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}
