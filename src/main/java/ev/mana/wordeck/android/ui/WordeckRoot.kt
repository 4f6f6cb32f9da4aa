/*
 * Builds the app's root Compose screen: one NavController drives a Scaffold whose bottom bar, nav
 * host and avatar button all read the same current route. Each navigation updates the observed
 * back-stack entry, which recomposes the shell and decides whether tab chrome is shown. Screens
 * get navigation through callbacks or the shared controller, while tab switches go through
 * navigateTopLevel so each tab keeps its own saved stack. A route handed in by the caller is
 * opened once per new value, on top of the Decks start destination.
 */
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
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ev.mana.ui.ManaAccountAvatarButton
import ev.mana.ui.ManaNavHost
import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.android.ui.screens.AiScreen
import ev.mana.wordeck.android.ui.screens.AppearanceScreen
import ev.mana.wordeck.android.ui.screens.DecksScreen
import ev.mana.wordeck.android.ui.screens.FeedbackScreen
import ev.mana.wordeck.android.ui.screens.ReminderScreen

/**
 * App shell: a bottom bar on the top-level destinations, the nav host, and a floating
 * account entry.
 *
 * The account avatar is drawn over the nav-host layer, aligned to the top end of the
 * content area, and only shown on top-level destinations.
 */
@Composable
fun WordeckRoot(startRoute: String? = null, onStartRouteConsumed: () -> Unit = {}) {
    val navController = rememberNavController()
    val context = LocalContext.current
    // remember keeps the container lookup across recompositions; the cast throws if the
    // application object is not a WordeckApp.
    val container = remember { (context.applicationContext as WordeckApp).container }
    val auth = container.auth

    // Keyed on startRoute, so a new non-null route navigates again. Null does nothing. The route
    // is pushed above the Decks start destination, so Back returns to Decks. onStartRouteConsumed runs
    // after navigate so the caller can clear the route and avoid a repeat.
    LaunchedEffect(startRoute) {
        if (startRoute != null) {
            navController.navigate(startRoute)
            onStartRouteConsumed()
        }
    }

    // Recomposes on every back-stack change; destination.route is the registered pattern, so
    // opening deck 42 yields "deck/{deckId}", not "deck/42".
    val current = navController.currentBackStackEntryAsState().value?.destination?.route
    // On "deck/{deckId}" no tab route matches, so inTopLevel is false and both the bottom bar and
    // the avatar are hidden on detail screens.
    val inTopLevel = Dest.entries.any { it.route == current }

    Scaffold(
        bottomBar = {
            if (inTopLevel) {
                NavigationBar {
                    // Tabs appear in Dest.entries declaration order, and the selected one is the
                    // tab whose route equals the current pattern exactly.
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
            // Every route string passed to navigate elsewhere in this function must be registered
            // below, or navigation to it fails at runtime.
            ManaNavHost(navController, startDestination = Dest.DECKS.route) {
                composable(Dest.DECKS.route) {
                    DecksScreen(
                        onOpenDeck = { navController.navigate("deck/$it") },
                        onNewDeck = { navController.navigate("deck-new") },
                        onGenerate = { navController.navigate("deck-generate") },
                    )
                }
                // These route helpers return a function that is called at once with the
                // AnimatedContentScope receiver and the NavBackStackEntry, which carries arguments
                // such as slug or deckId.
                composable("deck-new") { DeckEditorDestination(navController)(this, it) }
                composable("deck-generate") { GenerateDeckRoute(navController)(this, it) }
                composable(Dest.STUDY.route) { StudyRoute(navController)(this, it) }
                composable(Dest.SEARCH.route) { SearchRoute(navController)(this, it) }
                composable(Dest.EXPLORE.route) { ExploreRoute(navController)(this, it) }
                composable("browse") { BrowseRoute(navController)(this, it) }
                composable("public/{slug}") { PublicDeckRoute(navController)(this, it) }
                composable("settings") { SettingsRoute(navController)(this, it) }
                // Appearance receives the container and controller directly instead of going
                // through a route helper.
                composable("appearance") { AppearanceScreen(container, navController) }
                // Reminder, AI and feedback get only a back callback; popBackStack returns to
                // whatever screen opened them.
                composable("reminder") { ReminderScreen(onBack = { navController.popBackStack() }) }
                composable("ai") { AiScreen(onBack = { navController.popBackStack() }) }
                composable("feedback") { FeedbackScreen(onBack = { navController.popBackStack() }) }
                composable("about") { AboutDestination(navController)(this, it) }
                composable("blocked-authors") { BlockedAuthorsDestination(navController)(this, it) }
                composable("share") { ShareConsumeDestination(navController)(this, it) }
                composable("mana-credits") { ManaCreditsDestination(container, navController)(this, it) }
                composable("account") { AccountDestination(navController)(this, it) }
                // deckId comes from the path segment filled in by DecksScreen's onOpenDeck with
                // "deck/$it".
                composable("deck/{deckId}") { DeckDetailDestination(navController)(this, it) }
                composable("deck/{deckId}/edit") { DeckEditorRoute(navController)(this, it) }
                composable("deck/{deckId}/publish") { PublishRoute(navController)(this, it) }
                composable("deck/{deckId}/add") { CardEditorCreateRoute(navController)(this, it) }
                composable("deck/{deckId}/card/{cardId}/edit") { CardEditorRoute(navController)(this, it) }
                composable("study/{deckId}") { ReviewRoute(navController)(this, it) }
            }

            // Because the button is placed after the nav host in the Box, it is drawn above the
            // screen content.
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

/** Switches tabs: one copy of each tab on the stack above the start destination, its state kept. */
internal fun NavHostController.navigateTopLevel(route: String) = navigate(route) {
    // Example: Decks → Study → study/7, then tapping Search pops back to Decks, saving the Study
    // entries, and pushes Search; tapping Study later brings back study/7.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    // Re-tapping the tab already on top does not push a second copy of it.
    launchSingleTop = true
    // Restores any state saved for this route by an earlier popUpTo with saveState; with none
    // saved, a fresh entry is created.
    restoreState = true
}
