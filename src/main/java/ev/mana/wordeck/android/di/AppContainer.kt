/*
 * Builds the app's services by hand from one Context and one CoroutineScope, creating each one
 * eagerly in declaration order. One HTTP client and one auth client are shared by nearly every
 * service below. Events live in a local Room database, and the repository works only through the
 * sync engine wrapped around that store. Theme-pass sync is launched on the given scope during
 * construction. The auth, sync and API addresses all pass through serverUrl, so one system
 * property can point them at another host.
 */
package ev.mana.wordeck.android.di

import android.content.Context

import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.TokenStore
import ev.mana.core.net.AuthenticatedApi
import ev.mana.core.net.manaHttpClient
import ev.mana.core.services.AccountClient
import ev.mana.core.services.CreditsClient
import ev.mana.core.services.FeedbackClient
import ev.mana.eventsync.core.EventStore
import ev.mana.eventsync.engine.EventSyncConfig
import ev.mana.eventsync.engine.EventSyncEngine
import ev.mana.eventsync.engine.createEventSyncEngine
import ev.mana.eventsync.room.EventSyncDatabase
import ev.mana.eventsync.room.createEventSyncDatabase
import ev.mana.eventsync.room.RoomEventStore
import ev.mana.eventsync.transport.KtorSyncWebSocket
import ev.mana.llm.LocalLlmModel
import ev.mana.ondevice.MediaPipeLocalLlm
import ev.mana.ondevice.MediaPipeLocalLlmFactory
import ev.mana.ondevice.OnDeviceModelManager
import ev.mana.tokens.ManaTheme
import ev.mana.ui.ManaAvatarImageStore
import ev.mana.ui.ManaThemeStore
import ev.mana.ui.ManaTokenStore
import ev.mana.ui.ThemePassClient
import ev.mana.wordeck.android.data.AppPreferences
import ev.mana.wordeck.android.data.LlmClient
import ev.mana.wordeck.android.data.MarketplaceClient
import ev.mana.wordeck.android.data.WordeckRepository

import io.ktor.client.engine.okhttp.OkHttp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Manuelle DI. Verdrahtet Auth, den shared [EventSyncEngine], Repository, Marketplace
 * [MarketplaceClient], Theme, das On-Device-LLM sowie Credits-, Feedback-, Account- und
 * Avatar-Dienste.
 */
class AppContainer(context: Context, scope: CoroutineScope) {
    /**
     * Uses the application context, so the container keeps no reference to the Activity or other
     * Context it was given.
     */
    private val appContext = context.applicationContext

    /**
     * One OkHttp-backed client is shared by auth, sync, marketplace, theme pass, model download,
     * LLM, feedback, avatar and the authenticated API.
     */
    private val http = manaHttpClient(OkHttp.create())

    val tokenStore: TokenStore = ManaTokenStore(appContext)
    /**
     * This is declared before the engine and the other clients because Kotlin runs property
     * initializers from top to bottom, and they all take this instance.
     */
    val auth: AuthClient = AuthClient(http, authUrl = serverUrl(AUTH_URL), tokenStore = tokenStore)

    // Offline-first EventSync: lokale Room-Store + Engine, der bei Bedarf mit dem Sync-Service
    // für Realtime-Updates verbindet (`KtorSyncWebSocket`).
    private val db: EventSyncDatabase = createEventSyncDatabase(appContext, "wordeck-event-sync.db")
    /**
     * The Room-backed store is public and is also the store the engine below writes to.
     */
    val eventStore: EventStore = RoomEventStore(db.dao())
    /**
     * Realtime is enabled and the engine connects by itself. It is given a factory that builds a
     * socket for the same module and server, passing on the engine's callback for newly available
     * sync data.
     */
    val engine: EventSyncEngine =
        createEventSyncEngine(
            config = EventSyncConfig(
                module = "wordeck",
                syncServerUrl = serverUrl(SYNC_URL),
                authUrl = serverUrl(AUTH_URL),
                enableRealtime = true,
                autoConnect = true,
            ),
            auth = auth,
            eventStore = eventStore,
            http = http,
            scope = scope,
            syncSocketFactory = { onSyncAvailable ->
                KtorSyncWebSocket(
                    syncServerUrl = serverUrl(SYNC_URL),
                    module = "wordeck",
                    auth = auth,
                    scope = scope,
                    onSyncAvailable = onSyncAvailable,
                )
            },
        )

    /**
     * Takes only the engine, so deck data reaches the repository through the engine's event store
     * and sync.
     */
    val repo: WordeckRepository = WordeckRepository(engine)
    /**
     * Marketplace requests use the API address resolved by serverUrl, together with the shared
     * auth client.
     */
    val marketplace: MarketplaceClient = MarketplaceClient(http, apiBaseUrl = serverUrl(API_URL), auth = auth)
    val prefs: AppPreferences = AppPreferences(appContext)

    /**
     * A fixed theme id, passed to the theme store along with the module name.
     */
    private val themeId = ManaTheme.SKYLIGHT.id
    val themeStore: ManaThemeStore = ManaThemeStore(appContext, "wordeck", themeId)
    val themePass: ThemePassClient = ThemePassClient(http, auth)

    /**
     * Placed after themeStore and themePass so both are assigned before the coroutine starts. The
     * constructor does not wait for the sync to finish.
     */
    init {
        // Theme-Pass im Hintergrund synchronisieren.
        scope.launch { themeStore.syncThemePass(themePass) }
    }

    /**
     * This one constant configures both the download manager and the inference engine, so both
     * work with the same model.
     */
    val onDeviceModel: LocalLlmModel = LocalLlmModel.QWEN25_0_5B
    val onDeviceManager: OnDeviceModelManager = OnDeviceModelManager(appContext, http, onDeviceModel)
    private val localLlm: MediaPipeLocalLlm = MediaPipeLocalLlmFactory.create(appContext, onDeviceModel)

    // LLM-Client: nutzt die Einstellungen aus [prefs] und das lokale On-Device-Modell.
    val llm: LlmClient = LlmClient(http, prefs, localLlm)

    /**
     * Wraps the shared client with auth. Credits and account go through it, while the other
     * clients take http and auth directly.
     */
    val authApi: AuthenticatedApi = AuthenticatedApi(http, auth)
    val credits: CreditsClient = CreditsClient(authApi)

    // App-Version für Feedback; null, wenn sie nicht gelesen werden kann.
    val feedback: FeedbackClient =
        FeedbackClient(
            http,
            auth,
            "wordeck",
            runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName }.getOrNull(),
        )

    val account: AccountClient = AccountClient(authApi)

    /** Geteilter Avatar-Bild-Store. */
    val avatarStore: ManaAvatarImageStore = ManaAvatarImageStore(http, auth)

    /**
     * serverUrl keeps only the raw path of url and drops its scheme, host, query and fragment. It
     * appends that path to the property value after stripping trailing slashes. The auth, sync and
     * API constants have empty paths, so each of them becomes just the trimmed property value.
     * When the property is unset, url is returned unchanged.
     */
    companion object {
        const val API_URL = "https://api.decks.example"
        const val AUTH_URL = "https://auth.platform.example"
        const val ONDEVICE_MODEL_URL = "https://huggingface.co/litert-community/Qwen2.5-0.5B-Instruct/resolve/main/Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task"
        const val SYNC_URL = "https://sync.platform.example"

        /**
         * [url] with its scheme and host taken from the system property `wordeck.server` (for
         * example `http://127.0.0.1:8080`, where the stand-in servers answer); unset, [url] as given.
         */
        fun serverUrl(url: String): String =
            System.getProperty("wordeck.server")?.let { it.trimEnd('/') + java.net.URI(url).rawPath } ?: url
    }
}
