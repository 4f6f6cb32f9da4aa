/*
 * Turns the daily reminder off by storing false in the preferences.
 */
package ev.mana.wordeck.android.ui.screens

import ev.mana.wordeck.android.data.AppPreferences

internal suspend fun disableReminder(prefs: AppPreferences) {
    prefs.setReminderEnabled(false)
}
