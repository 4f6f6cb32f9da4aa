// Stand-in for the platform library ev.mana.widget: the home-screen widget receiver and the
// widget's colours in a Mana theme.
package ev.mana.widget

import androidx.compose.runtime.Composable
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.material3.ColorProviders
import ev.mana.tokens.ManaTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme

/** The receiver around the widget it is given. */
open class ManaGlanceWidgetReceiver(private val widget: GlanceAppWidget) : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget get() = widget
}

/** [theme]'s light and dark colours as the widget's GlanceTheme. */
@Composable
fun ManaGlanceTheme(theme: ManaTheme, content: @Composable () -> Unit) {
    val light = theme.colors(dark = false)
    val dark = theme.colors(dark = true)
    GlanceTheme(
        colors = ColorProviders(
            light = lightColorScheme(primary = light.primary, surface = light.surface, onSurface = light.onSurface),
            dark = darkColorScheme(primary = dark.primary, surface = dark.surface, onSurface = dark.onSurface),
        ),
        content = content,
    )
}
