/*
 * Hosts AccountScreen as a navigation destination, with the back and deleted callbacks both
 * popping the shared NavHostController's back stack, so either one returns to the previous entry.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ev.mana.wordeck.android.ui.screens.AccountScreen

internal class AccountDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = AccountScreen(
        onBack = { nav.popBackStack() },
        onDeleted = { nav.popBackStack() },
    )
}
