/*
 * Hosts DeckEditorScreen and always passes null as deckId, whatever the back-stack entry holds;
 * saving and going back both pop the NavHostController back stack to the previous destination.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ev.mana.wordeck.android.ui.screens.DeckEditorScreen

internal class DeckEditorDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = DeckEditorScreen(
        deckId = null,
        onSaved = { nav.popBackStack() },
        onBack = { nav.popBackStack() },
    )
}
