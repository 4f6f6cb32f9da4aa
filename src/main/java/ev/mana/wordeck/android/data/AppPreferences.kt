package ev.mana.wordeck.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore file backing the app prefs. */
private val Context.prefsDataStore: DataStore<Preferences> by preferencesDataStore("wordeck-prefs")
