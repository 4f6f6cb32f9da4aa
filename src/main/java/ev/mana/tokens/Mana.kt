/*
 * Exposes ManaColors to composables, read from LocalManaColors during composition.
 */
package ev.mana.tokens

import androidx.compose.runtime.Composable

object Mana {
    val colors: ManaColors
        @Composable get() = LocalManaColors.current
}
