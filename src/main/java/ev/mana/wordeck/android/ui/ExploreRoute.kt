/*
 * Binds the explore screen to a navigation controller so that its clicks become route pushes.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.ExploreScreen

class ExploreRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Both callbacks push a new entry and never pop: slug abc opens public/abc, and browsing
        // opens the fixed browse route.
        ExploreScreen(
            onPublicClick = { slug: String ->
                nav.navigate("public/$slug")
            },
            onBrowseClick = {
                nav.navigate("browse")
            },
        )
    }
}
