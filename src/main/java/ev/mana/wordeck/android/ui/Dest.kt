/*
 * Defines the four main tabs as enum constants, each tying a navigation route string to a label
 * from WordeckStrings and a filled Material icon; values() returns them in the declaration order
 * shown.
 */
package ev.mana.wordeck.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

import ev.mana.wordeck.android.i18n.WordeckStrings

/**
 * Routen der vier Haupt-Tabs der Android-App.
 */
internal enum class Dest(val route: String, val label: String, val icon: ImageVector) {
    /**
     * The label arguments are evaluated once, when the enum class is initialized, so each constant
     * keeps the string WordeckStrings held at that moment.
     */
    DECKS("decks", WordeckStrings.tabDecks, Icons.Filled.Home),
    STUDY("study", WordeckStrings.tabStudy, Icons.Filled.PlayArrow),
    SEARCH("search", WordeckStrings.actionSearch, Icons.Filled.Search),
    EXPLORE("explore", WordeckStrings.navDiscover, Icons.Filled.Star),
}
