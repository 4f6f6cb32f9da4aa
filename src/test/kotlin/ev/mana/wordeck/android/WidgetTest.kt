package ev.mana.wordeck.android

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import ev.mana.wordeck.android.widget.WordeckWidgetReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home-screen widget, as its receiver hands it to the launcher (no compose rule: Glance composes on its own). */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app: WordeckApp = ApplicationProvider.getApplicationContext()

    @Test fun widgetShowsTheDueCountOrNothingDue() {
        fun widgetTexts(): List<String> {
            val views = runBlocking { WordeckWidgetReceiver().glanceAppWidget.compose(app) }.apply(app, FrameLayout(app))
            fun texts(v: View): List<String> = when (v) {
                is TextView -> listOf(v.text.toString())
                is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
                else -> emptyList()
            }
            return texts(views)
        }
        assertEquals(listOf("Wordeck", "Nichts fällig 🎉"), widgetTexts())
        runBlocking {
            val id = app.container.repo.createDeck("Widget")
            app.container.repo.createCard(id, "basic-reverse", mapOf("front" to "a", "back" to "b"))
        }
        assertEquals(listOf("Wordeck", "2 Karten fällig"), widgetTexts())
    }
}
