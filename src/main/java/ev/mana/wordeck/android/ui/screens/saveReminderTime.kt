/*
 * Stores reminder hour h and minute m, passing them on unchecked.
 */
package ev.mana.wordeck.android.ui.screens

import ev.mana.wordeck.android.data.AppPreferences

internal suspend fun saveReminderTime(
    prefs: AppPreferences,
    h: Int,
    m: Int,
) {
    prefs.setReminderTime(h, m)
}
