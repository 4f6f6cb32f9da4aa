/*
 * Holds one deck with its total card count and due count.
 */
package ev.mana.wordeck.android.ui.screens

import ev.mana.wordeck.domain.DeckProjection

internal data class DeckRow(
    val deck: DeckProjection,
    val cards: Int,
    val due: Int,
)
