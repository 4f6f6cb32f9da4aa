/*
 * Holds the static Wordeck content for the shared ev.mana.ui onboarding components: a brand name
 * and a list of two pages. Each page has a German title and three rows. Each row carries a short
 * heading, a one-sentence description and a filled Material icon. Nothing here is computed or
 * changed at runtime; the values are fixed at class initialization.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VisibilityOff

import ev.mana.ui.ManaOnboardingPage
import ev.mana.ui.ManaOnboardingRow

/**
 * Wordeck-Inhalt für [ManaOnboarding]. Zwei Seiten:
 * Kernversprechen · womit man startet.
 */
internal const val WordeckOnboardingBrand = "Wordeck"

/**
 * The list is built once with listOf, and pages stay in the order written. Row arguments are
 * passed by position, so which string becomes the heading and which the description follows
 * ManaOnboardingRow's parameter order.
 */
internal val WordeckOnboardingPages: List<ManaOnboardingPage> = listOf(
    ManaOnboardingPage(
        title = "Lernen, das dir gehört",
        rows = listOf(
            ManaOnboardingRow("Local-first", "Dein Fortschritt bleibt bei dir.", Icons.Filled.Smartphone),
            ManaOnboardingRow("Kein Tracking", "Niemand wertet dein Lernen aus.", Icons.Filled.VisibilityOff),
            ManaOnboardingRow("Spaced Repetition", "Karten kommen, wenn du sie vergisst.", Icons.Filled.Sync),
        ),
    ),
    ManaOnboardingPage(
        title = "Womit du loslegst",
        rows = listOf(
            ManaOnboardingRow("Eigene Decks", "Anlegen oder CSV importieren.", Icons.Filled.EditNote),
            ManaOnboardingRow("Karten per KI", "Aus einem Stichwort generieren.", Icons.Filled.AutoAwesome),
            ManaOnboardingRow("Marktplatz", "Community-Decks mit einem Tipp laden.", Icons.Filled.Storefront),
        ),
    ),
)
