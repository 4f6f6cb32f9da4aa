/*
 * Hosts ShareConsumeScreen as a navigation destination; closing the screen pops the
 * NavHostController back stack and returns to whichever entry lies beneath it.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ev.mana.wordeck.android.ui.screens.ShareConsumeScreen

internal class ShareConsumeDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        ShareConsumeScreen(
            onClose = {
                nav.popBackStack()
            },
        )
}
