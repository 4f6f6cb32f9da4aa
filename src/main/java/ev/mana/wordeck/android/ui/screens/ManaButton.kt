package ev.mana.wordeck.android.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

enum class ManaButtonVariant { Filled, Outline }

/** A text button in the app's two looks: filled for the main action, outlined for the others. */
@Composable
fun ManaButton(text: String, variant: ManaButtonVariant = ManaButtonVariant.Filled, onClick: () -> Unit) =
    when (variant) {
        ManaButtonVariant.Filled -> Button(onClick = onClick) { Text(text) }
        ManaButtonVariant.Outline -> OutlinedButton(onClick = onClick) { Text(text) }
    }
