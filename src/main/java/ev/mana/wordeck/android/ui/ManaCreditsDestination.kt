/*
 * Hosts ManaCreditsScreen from the ev.mana.ui package and gives it the credits held by the
 * AppContainer; its back callback pops the NavHostController back stack.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ev.mana.ui.ManaCreditsScreen
import ev.mana.wordeck.android.di.AppContainer

/**
 * Takes the dependency container as well as the controller, so the credits come from the
 * container.
 */
internal class ManaCreditsDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        ManaCreditsScreen(
            credits = container.credits,
            onBack = { nav.popBackStack() },
        )
}
