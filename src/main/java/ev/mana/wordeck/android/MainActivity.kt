/*
 * Turns incoming intents into a start route and shows either onboarding or the main screen,
 * depending on a stored flag. The pendingRoute state is written by onCreate and onNewIntent, read
 * by WordeckRoot, and cleared through its callback once used. For text shares, the shared text is
 * stored on the application object before the "share" route is returned.
 */
package ev.mana.wordeck.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import ev.mana.ui.ManaOnboarding
import ev.mana.ui.ManaThemedApp
import ev.mana.wordeck.android.ui.WordeckRoot
import ev.mana.wordeck.android.ui.WordeckOnboardingPages
import kotlinx.coroutines.launch

/**
 * Single-Activity-App. Der gesamte Inhalt läuft innerhalb von
 * [ManaThemedApp] mit dem Theme-Store des App-Containers.
 */
class MainActivity : ComponentActivity() {
    // Startroute aus eingehenden Intents ("study" bzw. "public/<token>" bzw.
    // "share"); WordeckRoot übernimmt sie und setzt sie danach zurück.
    private val pendingRoute = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as WordeckApp
        val prefs = app.container.prefs
        // Resolving before setContent means the first composition already sees the route; since it
        // is a state object, later writes recompose the tree.
        pendingRoute.value = resolveStartRoute(intent, app)
        setContent {
            // The null initial value marks the flag as not yet loaded, which the null branch below
            // keeps apart from false.
            val onboarded by prefs.onboarded.collectAsState(initial = null)
            val scope = rememberCoroutineScope()
            ManaThemedApp(themeStore = app.container.themeStore) {
                // Erst entscheiden, wenn der Wert geladen ist, sonst blitzt
                // das Onboarding kurz auf.
                when (onboarded) {
                    null -> Unit
                    false -> ManaOnboarding(
                        appTitle = "Wordeck",
                        pages = WordeckOnboardingPages,
                        onOpen = { scope.launch { prefs.setOnboarded(true) } },
                    )
                    true -> WordeckRoot(
                        startRoute = pendingRoute.value,
                        onStartRouteConsumed = { pendingRoute.value = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later reads of intent in step with the route derived
        // from it.
        setIntent(intent)
        // WordeckRoot only receives the new route while the onboarded flag is true.
        pendingRoute.value = resolveStartRoute(intent, application as WordeckApp)
    }

    /**
     * Übersetzt einen eingehenden Intent in eine Compose-Navigation-Route.
     * Unbekannte/leere Intents → `null` (plain Start-Screen).
     */
    private fun resolveStartRoute(intent: Intent?, app: WordeckApp): String? {
        intent ?: return null
        // This action is checked first, so it wins even if the intent also carries share text or
        // data.
        if (intent.action == "ev.mana.wordeck.DEEP_STUDY") return "study"
        if (intent.action == Intent.ACTION_SEND &&
            intent.type?.startsWith("text/") == true
        ) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            // A blank or missing text does not stop here: it falls through to the data check and
            // usually ends as null.
            if (!text.isNullOrBlank()) {
                app.pendingShareText = text
                return "share"
            }
        }
        val data = intent.data ?: return null
        val token = data.lastPathSegment
        // Example: a "cards" URI ending in segment "abc" gives "public/abc", as does a URI on the
        // listed host with path "/d/abc".
        val looksLikePublicDeck = data.scheme == "cards" ||
            (data.host == "flashlink.example" && data.path?.startsWith("/d/") == true)
        return if (looksLikePublicDeck && !token.isNullOrBlank()) {
            "public/$token"
        } else null
    }
}
