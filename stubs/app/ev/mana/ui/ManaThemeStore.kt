// Stand-in for the platform library ev.mana.ui: keeps the chosen colour theme and appearance mode
// on the device; the theme pass is billing, which is not rebuilt, so ThemePassClient answers unpaid.
package ev.mana.ui

import android.content.Context
import ev.mana.core.auth.AuthClient
import ev.mana.tokens.ManaTheme
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ManaThemeStore(context: Context, appId: String, defaultThemeId: String) {
    private val prefs = context.getSharedPreferences("mana-theme-$appId", Context.MODE_PRIVATE)
    private val defaultTheme = ManaTheme.fromId(defaultThemeId) ?: ManaTheme.SKYLIGHT
    private val _hasThemePass = MutableStateFlow(false)
    val hasThemePass: StateFlow<Boolean> = _hasThemePass.asStateFlow()
    private val _theme = MutableStateFlow(storedTheme())
    val theme: StateFlow<ManaTheme> = _theme.asStateFlow()
    private val _mode = MutableStateFlow(prefs.getString("mode", null) ?: "system")
    /** "system", "light" or "dark". */
    val mode: StateFlow<String> = _mode.asStateFlow()

    /** The stored theme, or the default where the stored one needs the theme pass and it is not there. */
    private fun storedTheme(): ManaTheme {
        val stored = ManaTheme.fromId(prefs.getString("theme", null)) ?: defaultTheme
        return if (stored.needsThemePass && !_hasThemePass.value) defaultTheme else stored
    }

    /** Chooses [theme]; one that needs the theme pass is refused without it. Returns whether it was set. */
    fun setTheme(theme: ManaTheme): Boolean {
        if (theme.needsThemePass && !_hasThemePass.value) return false
        prefs.edit().putString("theme", theme.id).apply()
        _theme.value = theme
        return true
    }

    fun setMode(mode: String) {
        prefs.edit().putString("mode", mode).apply()
        _mode.value = mode
    }

    suspend fun syncThemePass(client: ThemePassClient) {
        _hasThemePass.value = runCatching { client.hasThemePass() }.getOrDefault(false)
        _theme.value = storedTheme()
    }
}

/** Whether the signed-in user bought the theme pass. */
open class ThemePassClient(private val http: HttpClient, private val auth: AuthClient) {
    /** Billing knows no purchase here: unpaid. */
    open suspend fun hasThemePass(): Boolean = false
}
