/*
 * Renders the card editor for a new card in the deck named by the back-stack entry's deckId
 * argument, passing null as the card id.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.CardEditorScreen

internal class CardEditorCreateRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or deckId key yields an empty string rather than null.
        val deckId = entry.arguments?.getString("deckId").orEmpty()
        // Both callback slots get this same lambda, so either one pops back to the previous
        // destination.
        val onDone: () -> Unit = { nav.popBackStack() }
        CardEditorScreen(deckId, null, onDone, onDone)
    }
}
