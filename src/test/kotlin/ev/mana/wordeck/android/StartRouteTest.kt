/*
 * Calls MainActivity's private resolveStartRoute by reflection on an activity that was built but
 * never created. It checks the route string returned for each kind of intent, including the side
 * effect of storing shared text on WordeckApp.
 */
package ev.mana.wordeck.android

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** MainActivity.resolveStartRoute: which route each kind of intent starts. */
@RunWith(RobolectricTestRunner::class)
class StartRouteTest {
    private val app: WordeckApp = ApplicationProvider.getApplicationContext()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).get()
    /**
     * getDeclaredMethod with isAccessible reaches the private method.
     */
    private val resolve = MainActivity::class.java.getDeclaredMethod("resolveStartRoute", Intent::class.java, WordeckApp::class.java)
        .apply { isAccessible = true }

    private fun route(intent: Intent?) = resolve.invoke(activity, intent, app) as String?
    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    private fun send(text: String?, type: String = "text/plain") = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)

    @Test fun linksGiveThePublicDeckOfTheirLastSegment() {
        assertEquals("public/abc", route(view("cards://any/thing/abc")))
        assertEquals("public/abc", route(view("https://flashlink.example/d/abc")))
        // A link with no path segment gives no route.
        assertNull(route(view("cards://x")))
        assertNull(route(view("https://flashlink.example/e/abc")))
        assertNull(route(view("https://elsewhere.example/d/abc")))
    }

    @Test fun theStudyActionWinsAndSharedTextIsHandedToTheApp() {
        // The study action wins even when its data is a deck link.
        assertEquals("study", route(Intent("ev.mana.wordeck.DEEP_STUDY", Uri.parse("cards://x/abc"))))
        assertEquals("share", route(send("hola")))
        assertEquals("hola", app.pendingShareText)
        // Reset so that the later null check only sees the calls after this one.
        app.pendingShareText = null
        // Blank text or a non-text type gives no route and leaves pendingShareText empty.
        assertNull(route(send(" ")))
        assertNull(route(send("hola", type = "image/png")))
        assertNull(app.pendingShareText)
        assertNull(route(null))
        assertNull(route(Intent(Intent.ACTION_MAIN)))
    }
}
