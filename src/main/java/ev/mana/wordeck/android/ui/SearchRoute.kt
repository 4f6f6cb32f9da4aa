/*
 * Sends search results to their detail screens through a navigation controller.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.SearchScreen

class SearchRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Local decks open by id under deck/ and marketplace decks by slug under public/, so id 7
        // opens deck/7 and slug abc opens public/abc.
        SearchScreen(
            onOpenLocalDeck = { deckId: String ->
                nav.navigate("deck/$deckId")
            },
            onOpenMarketplaceDeck = { slug: String ->
                nav.navigate("public/$slug")
            },
        )
    }
}
