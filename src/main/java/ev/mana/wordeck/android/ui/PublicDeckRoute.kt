/*
 * Reads the deck slug from the current back stack entry and shows that public deck, with back
 * popping the stack.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.PublicDeckScreen

class PublicDeckRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing "slug" argument falls back to an empty slug.
        val slug = entry.arguments?.getString("slug") ?: ""
        // A route public/abc gives slug abc, and back returns to the entry below this one.
        PublicDeckScreen(
            slug = slug,
            onBackClick = {
                nav.popBackStack()
            },
        )
    }
}
