/*
 * Runs a deck list reload while exposing progress through a boolean state.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.wordeck.android.data.WordeckRepository

/** Pull-to-refresh action: mark busy and reload the list. */
internal suspend fun refreshDecks(
    refreshing: MutableState<Boolean>,
    repository: WordeckRepository,
    rows: MutableState<List<DeckRow>>,
) {
    // The flag turns on before the suspending reload and off once it returns.
    refreshing.value = true
    reload(repository, rows)
    refreshing.value = false
}
