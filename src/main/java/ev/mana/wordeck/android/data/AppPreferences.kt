/*
 * Keeps a few small app settings in one Preferences DataStore file attached to the Context. Each
 * setting is a Flow that falls back to a default when its key is absent, paired with a suspend
 * setter that writes through edit. The flows are mappings of the shared data stream, so collectors
 * see every later write, while the *Now helpers read only the current value. Setters taking
 * several values write them in one edit transaction, so readers never see a partial update.
 */
package ev.mana.wordeck.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** DataStore file backing the app prefs. */
private val Context.prefsDataStore: DataStore<Preferences> by preferencesDataStore("wordeck-prefs")

// Small app preferences (appearance, reminders, BYOK, onboarding).
class AppPreferences(private val context: Context) {

    // These names are the identifiers stored in the file; renaming one leaves saved values under
    // the old name, and the flow then returns its default.
    private val APPEARANCE = stringPreferencesKey("appearance")
    private val REMINDER_ON = booleanPreferencesKey("reminder_on")
    private val REMINDER_HOUR = intPreferencesKey("reminder_hour")
    private val REMINDER_MIN = intPreferencesKey("reminder_min")
    private val BYOK_KEY = stringPreferencesKey("byok_key")
    private val BYOK_MODEL = stringPreferencesKey("byok_model")
    private val BYOK_BASE = stringPreferencesKey("byok_base")
    private val ONBOARDED = booleanPreferencesKey("onboarded_v1")

    // Each flow re-emits whenever any key in the file changes, not only its own; e.g. reminderHour
    // emits 19 and reminderMinute 0 until setReminderTime runs.
    val appearance: Flow<String> = context.prefsDataStore.data.map { it[APPEARANCE] ?: "system" }
    val reminderEnabled: Flow<Boolean> = context.prefsDataStore.data.map { it[REMINDER_ON] ?: false }
    val reminderHour: Flow<Int> = context.prefsDataStore.data.map { it[REMINDER_HOUR] ?: 19 }
    val reminderMinute: Flow<Int> = context.prefsDataStore.data.map { it[REMINDER_MIN] ?: 0 }
    val byokKey: Flow<String> = context.prefsDataStore.data.map { it[BYOK_KEY] ?: "" }
    val byokModel: Flow<String> = context.prefsDataStore.data.map { it[BYOK_MODEL] ?: "" }
    val byokBaseUrl: Flow<String> = context.prefsDataStore.data.map { it[BYOK_BASE] ?: "" }
    val onboarded: Flow<Boolean> = context.prefsDataStore.data.map { it[ONBOARDED] ?: false }

    suspend fun setAppearance(value: String) = context.prefsDataStore.edit { it[APPEARANCE] = value }
    suspend fun setReminderEnabled(value: Boolean) = context.prefsDataStore.edit { it[REMINDER_ON] = value }
    // Hour and minute are stored as given, with no range check.
    suspend fun setReminderTime(hour: Int, minute: Int) = context.prefsDataStore.edit {
        it[REMINDER_HOUR] = hour; it[REMINDER_MIN] = minute
    }
    suspend fun setByok(key: String, model: String, baseUrl: String) = context.prefsDataStore.edit {
        it[BYOK_KEY] = key; it[BYOK_MODEL] = model; it[BYOK_BASE] = baseUrl
    }
    suspend fun setOnboarded(value: Boolean) = context.prefsDataStore.edit { it[ONBOARDED] = value }

    // Each suspends until the DataStore yields a value, then stops collecting.
    suspend fun byokKeyNow(): String = byokKey.first()
    suspend fun byokModelNow(): String = byokModel.first()
    suspend fun byokBaseUrlNow(): String = byokBaseUrl.first()
}
