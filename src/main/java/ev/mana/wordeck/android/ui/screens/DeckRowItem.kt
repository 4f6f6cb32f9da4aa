package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One deck of the list: its colour, name, card and due counts; a tap opens it. */
@Composable
internal fun DeckRowItem(row: DeckRow, onOpenDeck: (String) -> Unit) {
    Card(onClick = OpenDeckClick(onOpenDeck, row), modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(14.dp).background(hexColor(row.deck.color ?: DECK_COLORS.first()), CircleShape))
            Column(Modifier.weight(1f)) {
                Text(row.deck.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${row.cards} Karten · ${row.due} fällig",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
