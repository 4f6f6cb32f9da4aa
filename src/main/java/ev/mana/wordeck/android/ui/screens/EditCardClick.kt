/*
 * Click handler that passes the card's id to the edit callback.
 */
package ev.mana.wordeck.android.ui.screens

import ev.mana.wordeck.domain.CardProjection

internal class EditCardClick(private val onEditCard: (String) -> Unit, private val card: CardProjection) : () -> Unit {
	override operator fun invoke() {
        onEditCard(card.id)
    }
}
