/*
 * Shows StudyScreen and, when it reports a selected deck, pushes that deck's study destination on
 * top of this one.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.StudyScreen

internal class StudyRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Nothing is popped first, so back returns here; the id goes into the route as is, so abc
        // gives study/abc.
        val onDeckSelected = { deckId: String -> nav.navigate("study/$deckId") }
        StudyScreen(onDeckSelected)
    }
}
