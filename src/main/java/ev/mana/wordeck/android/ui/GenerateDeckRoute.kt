/*
 * Shows the deck generation screen; when a deck is created it replaces this destination with that
 * deck's screen, while back simply pops.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.GenerateDeckScreen

internal class GenerateDeckRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Popping before navigating takes the generator off the back stack, so back from the new
        // deck skips it; for example, id 7 opens deck/7.
        val onGenerated = { deckId: String ->
            nav.popBackStack()
            nav.navigate("deck/$deckId")
        }
        GenerateDeckScreen(onCreated = onGenerated, onBack = { nav.popBackStack() })
    }
}
