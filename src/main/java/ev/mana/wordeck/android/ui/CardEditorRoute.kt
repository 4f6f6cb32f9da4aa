/*
 * Renders the card editor for an existing card, reading deckId and cardId from the back-stack
 * entry's arguments.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.CardEditorScreen

internal class CardEditorRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val deckId = entry.arguments?.getString("deckId").orEmpty()
        // Unlike deckId, cardId stays nullable, so when it is absent null reaches
        // CardEditorScreen, the same value the create route passes.
        val cardId = entry.arguments?.getString("cardId")
        // Both callbacks pop the back stack.
        val onDone: () -> Unit = { nav.popBackStack() }
        CardEditorScreen(deckId, cardId, onDone, onDone)
    }
}
