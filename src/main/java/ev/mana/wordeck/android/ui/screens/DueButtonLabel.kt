package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the learn button, showing how many cards are due
@Composable
internal fun RowScope.DueButtonLabel(due: MutableState<Int>) {
        // Reading due.value here makes the label recompose whenever the due count changes.
        Text("Lernen (${due.value})")
}
