/*
 * Draws one card as a full-width row inside a column and hooks its delete button to a
 * DeleteCardClick that removes the card and reloads the deck into the caller's name, cards and due
 * state. The handler is remembered under scope, repo, card and deckId only, so recomposition
 * reuses it, and the state holders stay those from when it was first built for those keys.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ev.mana.wordeck.android.data.WordeckRepository
import ev.mana.wordeck.domain.CardProjection
import kotlinx.coroutines.CoroutineScope

// Content of a card entry: preview and type on the left, delete button on the right
@Composable
internal fun ColumnScope.CardRowContent(
	scope: CoroutineScope,
	repo: WordeckRepository,
	card: CardProjection,
	deckId: String,
	name: MutableState<String>,
	cards: MutableState<in List<CardProjection>>,
	due: MutableState<Int>
) {
        Row(
			modifier = Modifier.fillMaxWidth().padding(14.dp),
			horizontalArrangement = Arrangement.SpaceBetween,
			verticalAlignment = Alignment.Top,
		) {
			// Weight 1f gives the text column all width the button leaves, so long previews get
			// cut instead of pushing the button out.
			Column(modifier = Modifier.weight(1f)) {
				// One line only, ending in an ellipsis when too long.
				Text(
					preview(repo, card),
					overflow = TextOverflow.Ellipsis,
					maxLines = 1,
				)
				// The card type in a smaller, muted style under the preview.
				Text(
					card.type,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.labelSmall
				)
			}
			TextButton(
				onClick =
					remember(scope, repo, card, deckId) {
						DeleteCardClick(
							scope,
							repo,
							card,
							deckId,
							name,
							cards,
							due,
						)
					},
				content = {
					Text("X")
				}
			)
		}
}
