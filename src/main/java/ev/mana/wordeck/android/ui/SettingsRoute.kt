/*
 * Maps each settings option to a navigation route, pushing a fixed route for every option and
 * popping the stack for back.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.wordeck.android.ui.screens.SettingsScreen

/**
 * Holds the controller, so every callback built during composition acts on the same back stack.
 */
class SettingsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each option pushes one route with no arguments, so opening the same option twice stacks
        // two entries, and only onBack removes an entry.
        SettingsScreen(
            onBlockedAuthors = {
                nav.navigate("blocked-authors")
            },
            onManaCredits = {
                nav.navigate("mana-credits")
            },
            onAccount = {
                nav.navigate("account")
            },
            onOpenTheme = {
                nav.navigate("appearance")
            },
            onOpenReminder = {
                nav.navigate("reminder")
            },
            onOpenAi = {
                nav.navigate("ai")
            },
            onOpenFeedback = {
                nav.navigate("feedback")
            },
            onOpenAbout = {
                nav.navigate("about")
            },
            onBack = {
                nav.popBackStack()
            },
        )
    }
}
