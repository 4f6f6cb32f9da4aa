package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ev.mana.tokens.ManaTheme
import ev.mana.ui.ManaTopBar
import ev.mana.wordeck.android.di.AppContainer
import kotlinx.coroutines.launch

private val MODES = listOf("system" to "System", "light" to "Hell", "dark" to "Dunkel")

/** Aussehen: Modus (System, Hell, Dunkel) und Farbwelt; Farbwelten des Theme-Pass nur mit Pass. */
@Composable
fun AppearanceScreen(container: AppContainer, navController: NavHostController) {
    val scope = rememberCoroutineScope()
    val mode by container.prefs.appearance.collectAsState(initial = "system")
    val theme by container.themeStore.theme.collectAsState()
    val hasPass by container.themeStore.hasThemePass.collectAsState()
    var message by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        ManaTopBar(title = "Aussehen", onBack = { navController.popBackStack() })
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Modus", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MODES.forEach { (id, label) ->
                    FilterChip(
                        selected = mode == id,
                        onClick = {
                            scope.launch { container.prefs.setAppearance(id) }
                            container.themeStore.setMode(id)
                        },
                        label = { Text(label) },
                    )
                }
            }
            Text("Farbwelt", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ManaTheme.entries.forEach { t ->
                    FilterChip(
                        selected = theme == t,
                        onClick = {
                            message = if (container.themeStore.setTheme(t)) null else "„${t.displayName}“ gehört zum Theme-Pass."
                        },
                        label = { Text(if (t.needsThemePass && !hasPass) "${t.displayName} 🔒" else t.displayName) },
                    )
                }
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
