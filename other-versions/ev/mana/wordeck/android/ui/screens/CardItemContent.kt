/*
 * Draws one list entry as a full-width clickable Card for the item at the given index. A click
 * hands that item to onEditCard. The Card's body comes from CardContent, built from the coroutine
 * scope, repository, deck id and the three shared state holders, so those holders can be read or
 * updated from inside each row.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ev.mana.wordeck.android.data.WordeckRepository
import ev.mana.wordeck.domain.CardProjection
import kotlinx.coroutines.CoroutineScope

private class CardItemContent(
    private val items: List<CardProjection>,
    private val onEditCard: (CardProjection) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val repository: WordeckRepository,
    private val deckId: String,
    private val nameState: androidx.compose.runtime.MutableState<String>,
    private val cardsState: androidx.compose.runtime.MutableState<Int>,
    private val dueState: androidx.compose.runtime.MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items.get throws IndexOutOfBoundsException for an index outside the list, so callers
        // must pass an index below items.size.
        val card = items.get(index)
        Card(
            Modifier.fillMaxWidth().clickable {
                // The lambda captures this row's card, so a click edits the entry that was drawn
                // here.
                onEditCard(card)
            },
            content = CardContent(
                coroutineScope,
                repository,
                card,
                deckId,
                nameState,
                cardsState,
                dueState,
            ),
        )
    }
}
