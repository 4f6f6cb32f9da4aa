/*
 * Turns the daily reminder on by storing true; saveReminderTime sets the time separately.
 */
package ev.mana.wordeck.android.ui.screens

import ev.mana.wordeck.android.data.AppPreferences

internal suspend fun enableReminder(
    prefs: AppPreferences,
) {
    prefs.setReminderEnabled(true)
}
