package ev.mana.wordeck.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ev.mana.ui.ManaAccountAvatarButton
import ev.mana.ui.ManaNavHost
import ev.mana.wordeck.android.WordeckApp

/**
 * App shell: a bottom bar on the top-level destinations, the nav host, and a floating
 * account entry.
 *
 * The account avatar is drawn over the nav-host layer, aligned to the top end of the
 * content area, and only shown on top-level destinations.
 */
@Composable
fun WordeckRoot(startRoute: String? = null, onRouteConsumed: () -> Unit = {}) {
    val navController = rememberNavController()
    val context = LocalContext.current
    // remember keeps the cast from repeating on every recomposition. The application must be a
    // WordeckApp, or this cast throws.
    val container = remember { (context.applicationContext as WordeckApp).container }
    val auth = container.auth

    // Keyed on startRoute, so a new non-null route navigates again. Null does nothing. The route
    // is pushed above the Decks start destination, so Back returns to Decks. onRouteConsumed runs
    // after navigate so the caller can clear the route and avoid a repeat.
    LaunchedEffect(startRoute) {
        if (startRoute != null) {
            navController.navigate(startRoute)
            onRouteConsumed()
        }
    }

    // This is the matched route pattern, such as "deck/{deckId}", not the filled path. It is null
    // until the graph is set, so inTopLevel starts false.
    val current = navController.currentBackStackEntryAsState().value?.destination?.route
    val inTopLevel = Dest.entries.any { it.route == current }

    Scaffold(
        bottomBar = {
            if (inTopLevel) {
                NavigationBar {
                    // Bar order follows Dest declaration order.
                    Dest.entries.forEach { dest ->
                        NavigationBarItem(
                            selected = current == dest.route,
                            onClick = { navController.navigateTopLevel(dest.route) },
                            icon = { Icon(dest.icon, dest.label) },
                            label = { Text(dest.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Routes with braces declare arguments that each screen reads from its own back-stack
            // entry.
            ManaNavHost(navController, startDestination = Dest.DECKS.route) {
                composable(Dest.DECKS.route) { DecksScreen(navController) }
                composable("deck-new") { DeckNewScreen(navController) }
                composable("deck-generate") { DeckGenerateScreen(navController) }
                composable(Dest.STUDY.route) { StudyScreen(navController) }
                composable(Dest.SEARCH.route) { SearchScreen(navController) }
                composable(Dest.EXPLORE.route) { ExploreScreen(navController) }
                composable("browse") { BrowseScreen(navController) }
                composable("public/{slug}") { PublicDeckScreen(navController) }
                composable("settings") { SettingsScreen(navController) }
                composable("appearance") { AppearanceScreen(container, navController) }
                composable("reminder") { ReminderScreen(navController) }
                composable("ai") { AiScreen(navController) }
                composable("feedback") { FeedbackScreen(navController) }
                composable("about") { AboutScreen(navController) }
                composable("blocked-authors") { BlockedAuthorsScreen(navController) }
                composable("share") { ShareScreen(navController) }
                composable("mana-credits") { ManaCreditsScreen(container, navController) }
                composable("account") { AccountScreen(navController) }
                composable("deck/{deckId}") { DeckScreen(navController) }
                composable("deck/{deckId}/edit") { DeckEditScreen(navController) }
                composable("deck/{deckId}/publish") { DeckPublishScreen(navController) }
                composable("deck/{deckId}/add") { DeckAddScreen(navController) }
                composable("deck/{deckId}/card/{cardId}/edit") { CardEditScreen(navController) }
                composable("study/{deckId}") { StudySessionScreen(navController) }
            }

            // Declared after the nav host in the Box so it draws above every screen. The Box
            // already carries the Scaffold padding, so the avatar sits inside the content area
            // rather than under the system bars.
            if (inTopLevel) {
                ManaAccountAvatarButton(
                    auth = auth,
                    avatarStore = container.avatarStore,
                    onClick = { navController.navigate("settings") },
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 12.dp),
                    size = 44.dp,
                )
            }
        }
    }
}
