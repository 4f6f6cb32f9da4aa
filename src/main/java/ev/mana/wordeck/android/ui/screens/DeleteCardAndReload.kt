/*
 * Suspend block that deletes one card and then refreshes the deck's name, cards and due count
 * through reload.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.wordeck.android.data.WordeckRepository
import ev.mana.wordeck.domain.CardProjection
import kotlinx.coroutines.CoroutineScope

internal class DeleteCardAndReload(
	private val repo: WordeckRepository,
	private val card: CardProjection,
	private val deckId: String,
	private val name: MutableState<String>,
	private val cards: MutableState<in List<CardProjection>>,
	private val due: MutableState<Int>
) :
	suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		repo.deleteCard(card.id)
		// Runs only after deleteCard returns, so the reloaded data already reflects the deletion.
		reload(repo, deckId, { name.value = it }, { cards.value = it }, { due.value = it })
	}
}
