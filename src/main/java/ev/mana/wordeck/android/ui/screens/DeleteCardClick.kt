/*
 * Click handler that starts the card deletion in a coroutine, so the UI callback never suspends or
 * blocks.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.wordeck.android.data.WordeckRepository
import ev.mana.wordeck.domain.CardProjection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteCardClick(
	private val scope: CoroutineScope,
	private val repo: WordeckRepository,
	private val card: CardProjection,
	private val deckId: String,
	private val name: MutableState<String>,
	private val cards: MutableState<in List<CardProjection>>,
	private val due: MutableState<Int>
) :
	() -> Unit {
	override operator fun invoke() {
		// Launch returns at once; the delete-and-reload runs later in scope and stops if that
		// scope is cancelled.
		scope.launch(
			block =
				DeleteCardAndReload(
					repo,
					card,
					deckId,
					name,
					cards,
					due,
				),
		)
	}
}
