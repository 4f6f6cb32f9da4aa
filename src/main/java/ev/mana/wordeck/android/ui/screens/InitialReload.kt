/*
 * Suspend block that loads a deck's name, card list and due count into three Compose state
 * holders. Its type matches a coroutine block, so it can be given to launch directly.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.wordeck.android.data.WordeckRepository
import ev.mana.wordeck.domain.CardProjection
import kotlinx.coroutines.CoroutineScope

internal class InitialReload(
    private val repo: WordeckRepository,
    private val deckId: String,
    private val name: MutableState<String>,
    private val cards: MutableState<List<CardProjection>>,
    private val due: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
	override suspend operator fun invoke(
		scope: CoroutineScope
	) {
        // Each lambda writes one result into its holder, so Compose redraws what reads it.
        reload(
			repo,
			deckId,
			{ name.value = it },
			{ cards.value = it },
			{ due.value = it },
		)
    }
}
