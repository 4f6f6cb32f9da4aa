/*
 * Stores two composable navigation destination bodies as values on a singleton object, one showing
 * the study screen and one the settings screen.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ev.mana.wordeck.android.ui.screens.SettingsScreen
import ev.mana.wordeck.android.ui.screens.StudyScreen

object `ComposableSingletons$WordeckRootKt` {
  /**
   * The back stack entry argument is never read, so route arguments cannot reach StudyScreen.
   */
  internal val lambda_1: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
    {
      StudyScreen()
    }

  internal val lambda_2: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
    {
      SettingsScreen()
    }
}
