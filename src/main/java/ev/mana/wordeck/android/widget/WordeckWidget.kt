/*
 * Shows a home-screen widget with the number of cards returned by the repository's dueCardsAll
 * call, or a nothing-due message. The count is loaded once per glance update on the IO dispatcher,
 * before any content is provided. The layout then reads only that captured integer.
 */
package ev.mana.wordeck.android.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import ev.mana.tokens.ManaTheme
import ev.mana.widget.ManaGlanceTheme
import ev.mana.wordeck.android.WordeckApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WordeckWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Any failure while loading the due cards shows as zero due.
        val due = withContext(Dispatchers.IO) {
            // The cast needs the application class to be WordeckApp. The size of the returned
            // collection becomes the count.
            runCatching {
                (context.applicationContext as WordeckApp)
                    .container.repo.dueCardsAll().size
            }.getOrDefault(0)
        }
        provideContent {
            // The GlanceTheme.colors reads below resolve inside this Skylight theme wrapper.
            ManaGlanceTheme(ManaTheme.SKYLIGHT) {
                Column(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .background(GlanceTheme.colors.surface)
                        .padding(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "Wordeck",
                        style = TextStyle(
                            color = GlanceTheme.colors.primary,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                    // Zero, including the fallback from a failed load, shows the nothing-due text.
                    // A count of 3 gives "3 Karten fällig".
                    Text(
                        if (due > 0) "$due Karten fällig" else "Nichts fällig 🎉",
                        style = TextStyle(color = GlanceTheme.colors.onSurface),
                    )
                }
            }
        }
    }
}
