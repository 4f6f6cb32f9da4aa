/*
 * Binds the browse screen to a navigation controller and turns its clicks into route changes.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.BrowseScreen

class BrowseRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A public deck click pushes "public/" plus its slug, so slug abc opens public/abc, and
        // back pops the top entry.
        BrowseScreen(
            onPublicClick = { slug: String ->
                nav.navigate("public/$slug")
            },
            onBackClick = {
                nav.popBackStack()
            },
        )
    }
}
