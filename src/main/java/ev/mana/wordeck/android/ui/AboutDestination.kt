/*
 * Wraps AboutScreen as a navigation destination that is called with the animation scope and the
 * back-stack entry; its back callback pops the host's back stack.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ev.mana.wordeck.android.ui.screens.AboutScreen

internal class AboutDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = AboutScreen(
        onBack = { nav.popBackStack() },
    )
}
