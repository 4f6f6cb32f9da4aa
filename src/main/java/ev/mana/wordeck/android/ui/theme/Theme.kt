package ev.mana.wordeck.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import ev.mana.tokens.ManaAppTheme
import ev.mana.tokens.ManaTheme

/**
 * Wordeck rendered in the Skylight theme, automatically switching between light
 * and dark with the system setting.
 */
@Composable
fun WordeckTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) = ManaAppTheme(theme = ManaTheme.SKYLIGHT, darkTheme = darkTheme, content = content)
