/*
 * Hosts DeckDetailScreen for one deck: it reads the deck id from the back-stack entry and turns
 * each screen callback into a route built from that id.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ev.mana.wordeck.android.ui.screens.DeckDetailScreen

internal class DeckDetailDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or key gives an empty id instead of null. With id 42, learning
        // navigates to study/42, and editing card 7 navigates to deck/42/card/7/edit.
        val deckId = entry.arguments?.getString("deckId").orEmpty()
        DeckDetailScreen(
            deckId = deckId,
            onLearn = { nav.navigate("study/$deckId") },
            onAddCard = { nav.navigate("deck/$deckId/add") },
            onEditCard = { cardId -> nav.navigate("deck/$deckId/card/$cardId/edit") },
            onEditDeck = { nav.navigate("deck/$deckId/edit") },
            onPublish = { nav.navigate("deck/$deckId/publish") },
            onBack = { nav.popBackStack() },
        )
    }
}
