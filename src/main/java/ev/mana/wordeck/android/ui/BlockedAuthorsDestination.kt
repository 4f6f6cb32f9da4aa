/*
 * Hosts BlockedAuthorsScreen as a navigation destination, called like a composable function
 * through invoke; the screen's back callback pops the NavHostController back stack to leave it.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ev.mana.wordeck.android.ui.screens.BlockedAuthorsScreen

internal class BlockedAuthorsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = BlockedAuthorsScreen(
        onBack = { nav.popBackStack() },
    )
}
