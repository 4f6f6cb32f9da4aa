package ev.mana.wordeck.android

import android.app.Application
import ev.mana.wordeck.android.data.Reminders
import ev.mana.wordeck.android.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Application bootstrap. Owns the single [AppContainer] + the app CoroutineScope. Auth is
 * bootstrapped and the sync engine started in the app scope on creation.
 */
class WordeckApp : Application() {
    /**
     * SupervisorJob stops one failing child, such as the reminder re-arm, from cancelling the
     * others.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    lateinit var container: AppContainer
        private set

    // The most recent shared text payload, if any.
    var pendingShareText: String? = null

    override fun onCreate() {
        super.onCreate()
        // Assigned before the launches below, which read it.
        container = AppContainer(this, appScope)
        Reminders.ensureChannel(this)

        // Runs in one coroutine, so the engine starts only after auth bootstrap returns.
        appScope.launch {
            container.auth.bootstrap()
            container.engine.start()
        }
        // (Re-)arm the reminder from stored prefs.
        appScope.launch {
            val p = container.prefs
            if (p.reminderEnabled.first()) {
                Reminders.schedule(this@WordeckApp, p.reminderHour.first(), p.reminderMinute.first())
            }
        }
    }
}
