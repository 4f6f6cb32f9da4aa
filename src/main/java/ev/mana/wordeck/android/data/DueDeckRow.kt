/*
 * Pairs a deck projection with its count of due cards.
 */
package ev.mana.wordeck.android.data

import ev.mana.wordeck.domain.DeckProjection

data class DueDeckRow(
    val deck: DeckProjection,
    val due: Int,
)
