// Stand-in for the platform library ev.mana.eventsync's engine: writes and reads the local event
// log; events written before sign-in belong to "local" and go to the subject on sign-in. The sync
// server is not rebuilt, so the realtime link is the KtorSyncWebSocket stand-in.
package ev.mana.eventsync.engine

import ev.mana.core.auth.AuthClient
import ev.mana.eventsync.core.EventEnvelope
import ev.mana.eventsync.core.EventStore
import ev.mana.eventsync.core.Ulid
import ev.mana.eventsync.transport.KtorSyncWebSocket
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonElement

data class EventSyncConfig(
    val module: String,
    val syncServerUrl: String,
    val authUrl: String,
    val enableRealtime: Boolean = true,
    val autoConnect: Boolean = true,
)

data class SignInResult(val subject: String, val rewrittenEvents: Int)

class EventSyncEngine internal constructor(
    private val config: EventSyncConfig,
    private val auth: AuthClient,
    private val store: EventStore,
    private val syncSocketFactory: (onSyncAvailable: () -> Unit) -> KtorSyncWebSocket,
) {
    var socket: KtorSyncWebSocket? = null
        private set

    fun makeEnvelope(aggregateId: String, eventType: String, payload: JsonElement): EventEnvelope =
        EventEnvelope(
            eventId = Ulid.generate(),
            aggregateId = aggregateId,
            eventType = eventType,
            attributedToUserId = auth.currentSubject() ?: LOCAL_USER,
            occurredAt = Clock.System.now().toString(),
            payload = payload,
        )

    suspend fun emit(envelope: EventEnvelope) = store.append(envelope)

    suspend fun eventsForAggregate(aggregateId: String): List<EventEnvelope> = store.forAggregate(aggregateId)

    /** The events of every aggregate of one kind, grouped by aggregate. */
    suspend fun eventsForAggregatePrefix(prefix: String): Map<String, List<EventEnvelope>> =
        store.forAggregatePrefix(prefix).groupBy { it.aggregateId }

    /** Opens the realtime link when one is configured and somebody is signed in. */
    fun start() {
        if (!config.enableRealtime || !config.autoConnect || auth.currentSubject() == null || socket != null) return
        socket = syncSocketFactory {}.also { it.connect() }
    }

    /** Attributes the local events to [subject] and starts syncing as that user. */
    suspend fun signIn(subject: String): SignInResult {
        val rewritten = store.reattribute(LOCAL_USER, subject)
        start()
        return SignInResult(subject, rewritten)
    }

    fun signOut() {
        socket?.close()
        socket = null
    }

    companion object {
        const val LOCAL_USER = "local"
    }
}

fun createEventSyncEngine(
    config: EventSyncConfig,
    auth: AuthClient,
    eventStore: EventStore,
    http: HttpClient,
    scope: CoroutineScope,
    syncSocketFactory: (onSyncAvailable: () -> Unit) -> KtorSyncWebSocket,
): EventSyncEngine = EventSyncEngine(config, auth, eventStore, syncSocketFactory)
