// Stand-in for the platform library ev.mana.ui: an app's content in the theme store's colour theme
// and appearance mode.
package ev.mana.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import ev.mana.tokens.ManaAppTheme

@Composable
fun ManaThemedApp(themeStore: ManaThemeStore, content: @Composable () -> Unit) {
    val theme by themeStore.theme.collectAsState()
    val mode by themeStore.mode.collectAsState()
    val dark = when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    ManaAppTheme(theme, dark) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, content = content)
    }
}
