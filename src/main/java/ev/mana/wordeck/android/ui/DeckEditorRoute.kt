/*
 * Renders the deck editor for the back-stack entry's deckId argument, with both of its callbacks
 * popping back to the previous destination.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.DeckEditorScreen

internal class DeckEditorRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Missing arguments or a missing key give an empty deck id, not null.
        val deckId = entry.arguments?.getString("deckId").orEmpty()
        val onBack: () -> Unit = { nav.popBackStack() }
        DeckEditorScreen(deckId, onBack, onBack)
    }
}
