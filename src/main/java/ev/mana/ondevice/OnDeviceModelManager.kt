package ev.mana.ondevice

import android.content.Context
import ev.mana.llm.LocalLlm
import ev.mana.llm.LocalLlmModel
import io.ktor.client.HttpClient
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages one on-device model's lifecycle (download → ready → delete) and exposes it as a StateFlow.
 */
class OnDeviceModelManager(
    private val context: Context,
    private val http: HttpClient,
    val model: LocalLlmModel,
    private val backend: MediaPipeBackend = MediaPipeBackend.GPU,
) {
    /**
     * The application context is kept rather than the caller's context, so the manager does not
     * hold on to it.
     */
    private val appContext = context.applicationContext
    private val downloader = LocalLlmDownloader(http)

    /**
     * Starts from what is on disk: a model file that is present but has zero length counts as
     * NotDownloaded.
     */
    private val _state = MutableStateFlow(currentFileState())
    val state: StateFlow<OnDeviceModelState> = _state.asStateFlow()

    private fun modelFile(): File = MediaPipeLocalLlmFactory.modelFile(appContext, model)

    private fun currentFileState(): OnDeviceModelState =
        if (modelFile().exists() && modelFile().length() > 0) OnDeviceModelState.Ready
        else OnDeviceModelState.NotDownloaded

    /** Recheck on-disk state. No-op while downloading. */
    fun refresh() {
        // Skipped while downloading, so a partial file on disk cannot replace the progress state
        // with Ready or NotDownloaded.
        if (_state.value !is OnDeviceModelState.Downloading) _state.value = currentFileState()
    }

    /** Starts the download and suspends until done (Ready) or failed. */
    suspend fun download(url: String, headers: Map<String, String> = emptyMap()) {
        // Progress is unknown until the first callback, so fraction and total start as null.
        _state.value = OnDeviceModelState.Downloading(fraction = null, bytesRead = 0L, total = null)
        try {
            downloader.ensureModel(appContext, model, url, headers) { fraction, bytesRead, total ->
                _state.value = OnDeviceModelState.Downloading(fraction, bytesRead, total)
            }
            // Reached only after ensureModel returns normally. Any other thrown error leaves the
            // state Failed instead.
            _state.value = OnDeviceModelState.Ready
        } catch (error: CancellationException) {
            // A cancelled download leaves its `.part` file and the state that is on disk.
            _state.value = currentFileState()
            throw error
        } catch (error: Throwable) {
            // Failures are reported as state instead of being rethrown.
            _state.value = OnDeviceModelState.Failed(error.message ?: "Download fehlgeschlagen.")
        }
    }

    /** Creates the engine for this model with the configured backend. */
    fun llm(): LocalLlm = MediaPipeLocalLlmFactory.create(appContext, model, backend)

    fun delete() {
        modelFile().delete()
        _state.value = OnDeviceModelState.NotDownloaded
    }
}
