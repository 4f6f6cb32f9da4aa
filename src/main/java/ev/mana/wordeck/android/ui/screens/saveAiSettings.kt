/*
 * Saves the three BYOK edit fields into preferences, then writes a confirmation into the shared
 * message state.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.runtime.MutableState

import ev.mana.wordeck.android.data.AppPreferences

internal suspend fun saveAiSettings(
    prefs: AppPreferences,
    byokKeyEdit: MutableState<String>,
    byokModelEdit: MutableState<String>,
    byokBaseEdit: MutableState<String>,
    message: MutableState<String>,
) {
    // Trimming drops stray spaces around pasted values; if setByok throws, the message is never
    // set.
    prefs.setByok(
        byokKeyEdit.value.trim(),
        byokModelEdit.value.trim(),
        byokBaseEdit.value.trim(),
    )
    message.value = "KI-Einstellungen gespeichert."
}
