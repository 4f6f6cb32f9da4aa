/*
 * Lays out the deck screen's action buttons in a flow row. New deck and generate call back to the
 * caller, and the CSV button only raises the shared dialog flag. The demo button creates a demo
 * deck in the background and then reloads the shared list.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ev.mana.wordeck.android.data.WordeckRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DecksFlowRowContent(
    private val onNewDeck: () -> Unit,
    private val onGenerate: () -> Unit,
    private val scope: CoroutineScope,
    private val repository: WordeckRepository,
    private val showCsv: MutableState<Boolean>,
    private val rows: MutableState<List<DeckRow>>,
) {
    @Composable
    fun FlowRowScope.Content() {
        Button(onClick = onNewDeck) {
        }
        OutlinedButton(onClick = onGenerate) {
        }
        // This needs no keys because it only writes the dialog flag.
        val showCsvClick = remember { { showCsv.value = true } }
        OutlinedButton(onClick = showCsvClick) {
        }
        val importDemo = remember(scope, repository) {
            {
                scope.launch {
                    // Reload follows creation in the same coroutine, so the refreshed list
                    // includes the demo deck.
                    createDemoDeck(repository)
                    reload(repository, rows)
                }
                Unit
            }
        }
        OutlinedButton(onClick = importDemo) {
        }
    }
}
