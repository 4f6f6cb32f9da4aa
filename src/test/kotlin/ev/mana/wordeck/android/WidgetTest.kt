package ev.mana.wordeck.android

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import ev.mana.wordeck.android.widget.WordeckWidgetReceiver
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widget, updated the way a launcher does it: APPWIDGET_UPDATE to the receiver. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app: WordeckApp = ApplicationProvider.getApplicationContext()

    @Test fun widgetShowsTheDueCountOrNothingDue() {
        // A phone starts the manifest's content providers with the app (androidx.startup's brings up
        // WorkManager, which runs Glance's updates); Robolectric starts none, so the test does.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val receiver = ComponentName(app, WordeckWidgetReceiver::class.java)
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { provider = receiver })

        /** Places widget [widgetId] and waits until the views that the receiver hands on show [expected]. */
        fun assertNewWidgetShows(widgetId: Int, expected: List<String>) {
            widgets.bindAppWidgetId(widgetId, receiver)
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
            fun texts(v: View): List<String> = when (v) {
                is TextView -> listOf(v.text.toString())
                is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
                else -> emptyList()
            }
            var shown = emptyList<String>()
            for (i in 0 until 250) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                shown = widgets.getViewFor(widgetId)?.let(::texts).orEmpty()
                if (shown == expected) break
                Thread.sleep(20)
            }
            assertEquals(expected, shown)
        }
        assertNewWidgetShows(1, listOf("Wordeck", "Nichts fällig 🎉"))
        runBlocking {
            val id = app.container.repo.createDeck("Widget")
            app.container.repo.createCard(id, "basic-reverse", mapOf("front" to "a", "back" to "b"))
        }
        // A widget loads its count when its session starts: a newly placed one starts its own.
        assertNewWidgetShows(2, listOf("Wordeck", "2 Karten fällig"))
    }
}
