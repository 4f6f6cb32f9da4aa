/*
 * Builds the settings screen's list of eight navigation rows, each with an icon, a German title, a
 * caller-supplied callback and usually a short subtitle. The function holds no state: every tap
 * simply invokes the matching lambda, so the caller owns all navigation.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable

import ev.mana.ui.ManaSettingsNavRow
import ev.mana.ui.ManaSettingsRowDivider

/** The navigation rows of the settings screen. */
@Composable
internal fun SettingsRows(
    onAccount: () -> Unit,
    signedIn: Boolean,
    onManaCredits: () -> Unit,
    onOpenTheme: () -> Unit,
    onOpenReminder: () -> Unit,
    onOpenAi: () -> Unit,
    onBlockedAuthors: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    // The account subtitle is the only one that changes; signedIn picks between offering sync,
    // password and sign-out, or prompting to sign in.
    ManaSettingsNavRow(
        Icons.Filled.Person,
        "Konto",
        onAccount,
        if (signedIn) "Sync, Passwort & Abmelden" else "Anmelden, um deine Decks zu synchronisieren",
    )
    // A divider sits between each pair of rows but not after the last, so adding a row means
    // adding its divider too.
    ManaSettingsRowDivider()
    ManaSettingsNavRow(
        Icons.Filled.Star,
        "Mana-Guthaben",
        onManaCredits,
        "Dein ökosystemweites Guthaben",
    )
    ManaSettingsRowDivider()
    ManaSettingsNavRow(Icons.Filled.Palette, "Aussehen", onOpenTheme, "Modus & Farbwelt")
    ManaSettingsRowDivider()
    ManaSettingsNavRow(
        Icons.Filled.Notifications,
        "Tägliche Erinnerung",
        onOpenReminder,
        "Ans Üben erinnern lassen",
    )
    ManaSettingsRowDivider()
    ManaSettingsNavRow(
        Icons.Filled.AutoAwesome,
        "KI",
        onOpenAi,
        "Karten gratis & offline — oder eigener Schlüssel",
    )
    ManaSettingsRowDivider()
    ManaSettingsNavRow(
        Icons.Filled.Block,
        "Blockierte Autoren",
        onBlockedAuthors,
        "Im Marktplatz ausgeblendet",
    )
    ManaSettingsRowDivider()
    // The last two rows pass no fourth argument, so they show only their titles.
    ManaSettingsNavRow(Icons.Filled.ChatBubbleOutline, "Feedback", onOpenFeedback)
    ManaSettingsRowDivider()
    ManaSettingsNavRow(Icons.Filled.Info, "Über wordeck", onOpenAbout)
}
