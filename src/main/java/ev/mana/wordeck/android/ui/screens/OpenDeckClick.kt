/*
 * Binds one deck row to the open callback, passing that deck's id.
 */
package ev.mana.wordeck.android.ui.screens

internal class OpenDeckClick(
    private val onOpenDeck: (String) -> Unit,
    private val row: DeckRow,
) : () -> Unit {
    override fun invoke(): Unit = onOpenDeck(row.deck.id)
}
