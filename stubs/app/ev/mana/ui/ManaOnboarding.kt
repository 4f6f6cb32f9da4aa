// Stand-in for the platform library ev.mana.ui: the first-start pages, one after the other; the
// last page's button opens the app.
package ev.mana.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

data class ManaOnboardingRow(val title: String, val text: String, val icon: ImageVector)

data class ManaOnboardingPage(val title: String, val rows: List<ManaOnboardingRow>)

@Composable
fun ManaOnboarding(appTitle: String, pages: List<ManaOnboardingPage>, onOpen: () -> Unit) {
    var index by rememberSaveable { mutableIntStateOf(0) }
    val page = pages[index]
    val last = index == pages.lastIndex
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(appTitle, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        Text(page.title, style = MaterialTheme.typography.titleLarge)
        page.rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(row.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Column {
                    Text(row.title, style = MaterialTheme.typography.titleSmall)
                    Text(row.text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Spacer(Modifier.weight(1f))
        Text("${index + 1} / ${pages.size}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = { if (last) onOpen() else index++ }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text(if (last) "Öffnen" else "Weiter")
        }
    }
}
