/*
 * Renders the button that imports pasted CSV text as a new deck. It reads and resets the dialog's
 * name, text, message and visibility states, which the caller owns, then refreshes the shared deck
 * list.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ev.mana.wordeck.android.data.CsvImport
import ev.mana.wordeck.android.data.WordeckRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DecksCsvImportButton(
    private val scope: CoroutineScope,
    private val repository: WordeckRepository,
    private val csvNameState: MutableState<String>,
    private val csvTextState: MutableState<String>,
    private val csvMsgState: MutableState<String?>,
    private val showCsvState: MutableState<Boolean>,
    private val rowsState: MutableState<List<DeckRow>>,
) {
    @Composable
    fun Content() {
        // The button stays disabled until both the deck name and the CSV text contain
        // non-whitespace; an unparseable text is caught only on click.
        val enabled = csvNameState.value.isNotBlank() && csvTextState.value.isNotBlank()
        val onImport = remember(scope, repository) {
            {
                val parsed = CsvImport.parse(csvTextState.value)
                // When no row parses, the dialog stays open with its input intact and only the
                // error message is set.
                if (parsed.isEmpty()) {
                    csvMsgState.value = "Keine gültigen Zeilen — erwartet ‚vorne,hinten[,typ]'."
                } else {
                    // The trimmed name is captured before the fields are cleared below, so the
                    // launched coroutine still has it.
                    val name = csvNameState.value.trim()
                    showCsvState.value = false
                    csvNameState.value = ""
                    csvTextState.value = ""
                    csvMsgState.value = null
                    scope.launch {
                        val deckId = repository.createDeck(name)
                        // Cards are created in parse order under the new deck's id, and the list
                        // reloads only after all of them exist.
                        for (row in parsed) {
                            repository.createCard(deckId, row.type, CsvImport.fieldsFor(row))
                        }
                        reload(repository, rowsState)
                    }
                }
                // Makes the lambda return Unit rather than the launched Job, to match onClick's
                // type.
                Unit
            }
        }
        TextButton(onClick = onImport, enabled = enabled) {
        }
    }
}
