/*
 * Shows the review screen for the deck named by the entry's deckId argument, popping the back
 * stack once the screen reports it is done.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.ReviewScreen

internal class ReviewRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Missing arguments give an empty deck id.
        val deckId = entry.arguments?.getString("deckId").orEmpty()
        ReviewScreen(deckId = deckId, onDone = { nav.popBackStack() })
    }
}
