/*
 * Shows the publish screen for the back-stack entry's deckId argument and pops back when the
 * screen reports back.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.PublishScreen

internal class PublishRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // If the arguments or key are absent, this becomes an empty string.
        val deckId = entry.arguments?.getString("deckId").orEmpty()
        PublishScreen(deckId = deckId, onBack = { nav.popBackStack() })
    }
}
