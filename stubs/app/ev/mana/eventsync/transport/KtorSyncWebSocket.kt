// Stand-in for the platform library ev.mana.eventsync's realtime link to the sync server, which
// can't be had here: it records that the link is wanted and never receives anything.
package ev.mana.eventsync.transport

import ev.mana.core.auth.AuthClient
import kotlinx.coroutines.CoroutineScope

class KtorSyncWebSocket(
    val syncServerUrl: String,
    val module: String,
    private val auth: AuthClient,
    private val scope: CoroutineScope,
    private val onSyncAvailable: () -> Unit,
) {
    var connected: Boolean = false
        private set

    fun connect() {
        connected = true
    }

    fun close() {
        connected = false
    }
}
