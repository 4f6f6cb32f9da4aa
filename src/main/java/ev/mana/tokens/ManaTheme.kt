package ev.mana.tokens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The colours of one theme in one mode. */
data class ManaColors(
    val primary: Color,
    val onPrimary: Color,
    val background: Color,
    val surface: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
    val outline: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
)

/** The colour themes; [needsThemePass] ones are unlocked by the theme pass. */
enum class ManaTheme(
    val id: String,
    val displayName: String,
    private val lightPrimary: Long,
    private val darkPrimary: Long,
    val needsThemePass: Boolean = false,
) {
    SKYLIGHT("skylight", "Skylight", 0xFF0369A1, 0xFF7DD3FC),
    MEADOW("meadow", "Wiese", 0xFF117E39, 0xFF86EFAC),
    EMBER("ember", "Glut", 0xFFC2410C, 0xFFFDBA74, needsThemePass = true);

    fun colors(dark: Boolean): ManaColors = if (dark) {
        ManaColors(
            Color(darkPrimary), Color(0xFF0B1120), Color(0xFF0B1120), Color(0xFF1E293B), Color(0xFFF1F5F9),
            Color(0xFF94A3B8), Color(0xFF334155), Color(0xFF4ADE80), Color(0xFFFBBF24), Color(0xFFF87171),
        )
    } else {
        ManaColors(
            Color(lightPrimary), Color.White, Color(0xFFF8FAFC), Color.White, Color(0xFF0F172A),
            Color(0xFF475569), Color(0xFFCBD5E1), Color(0xFF15803D), Color(0xFFB45309), Color(0xFFB91C1C),
        )
    }

    companion object {
        fun fromId(id: String?): ManaTheme? = entries.find { it.id == id }
    }
}

val LocalManaColors = staticCompositionLocalOf { ManaTheme.SKYLIGHT.colors(dark = false) }

/** Material 3 in [theme]'s colours, with [Mana.colors] provided for the extra tokens. */
@Composable
fun ManaAppTheme(theme: ManaTheme, darkTheme: Boolean, content: @Composable () -> Unit) {
    val c = theme.colors(darkTheme)
    val scheme = (if (darkTheme) darkColorScheme() else lightColorScheme()).copy(
        primary = c.primary, onPrimary = c.onPrimary, background = c.background, onBackground = c.onSurface,
        surface = c.surface, onSurface = c.onSurface, onSurfaceVariant = c.onSurfaceVariant,
        outline = c.outline, error = c.error,
    )
    CompositionLocalProvider(LocalManaColors provides c) { MaterialTheme(colorScheme = scheme, content = content) }
}
