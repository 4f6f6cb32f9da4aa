package ev.mana.wordeck.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.wordeck.android.data.WordeckRepository

/** Re-load the deck list into state. */
internal suspend fun reloadDecks(
    repository: WordeckRepository,
    rows: MutableState<List<DeckRow>>,
) {
    // Delegates to reload, which writes the fresh deck list into rows.
    reload(repository, rows)
}
