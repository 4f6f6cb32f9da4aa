package ev.mana.wordeck.android.ui.screens

import ev.mana.wordeck.domain.DeckProjection

/**
 * A deck with only its due count, with no card total.
 */
private data class DueDeckRow(
    val deck: DeckProjection,
    val due: Int,
)
