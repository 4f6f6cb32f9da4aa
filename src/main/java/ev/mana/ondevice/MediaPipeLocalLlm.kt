/*
 * Runs a local language model on the device through MediaPipe LLM Inference, loading the engine
 * from a model file on disk the first time it is needed. availability reports whether the model
 * can run and prepare only triggers the load. generate builds on ensureLoaded: a lock-free check,
 * then a mutex with a second check, so that callers arriving at the same time create at most one
 * LlmInference. Each generate call opens a short-lived session on the shared engine, and close
 * drops the engine so that the next call loads it again.
 */
package ev.mana.ondevice

import android.app.ActivityManager
import android.content.Context
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession
import ev.mana.llm.LocalLlm
import ev.mana.llm.LocalLlmAvailability
import ev.mana.llm.LocalLlmError
import ev.mana.llm.LocalLlmModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * [LocalLlm] backed by MediaPipe LLM Inference API. The first load is guarded by a
 * [Mutex], so concurrent callers share one [LlmInference]. [close] unloads the engine.
 */
class MediaPipeLocalLlm(
    context: Context,
    override val model: LocalLlmModel,
    private val modelFile: File,
    private val backend: MediaPipeBackend = MediaPipeBackend.GPU,
) : LocalLlm {
    private val appContext = context.applicationContext
    private val loadMutex = Mutex()

    /**
     * Volatile lets the lock-free reads in availability and ensureLoaded see an engine that
     * another thread published.
     */
    @Volatile
    private var inference: LlmInference? = null

    override suspend fun availability(): LocalLlmAvailability {
        if (inference != null) return LocalLlmAvailability.Available
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Only models other than GEMMA3_1B are refused on low-RAM devices; if no ActivityManager
        // is returned, this check is skipped.
        if (model != LocalLlmModel.GEMMA3_1B && activityManager?.isLowRamDevice == true) {
            return LocalLlmAvailability.Unavailable(
                "Gerät hat zu wenig Arbeitsspeicher für ${model.displayName}.",
            )
        }
        // A file that is present but empty counts as not downloaded, the same rule ensureLoaded
        // applies before loading.
        return if (modelFile.exists() && modelFile.length() > 0L) {
            LocalLlmAvailability.Available
        } else {
            LocalLlmAvailability.RequiresDownload(model)
        }
    }

    override suspend fun prepare(onProgress: ((Double) -> Unit)?) {
        ensureLoaded(onProgress)
    }

    private suspend fun ensureLoaded(onProgress: ((Double) -> Unit)? = null): LlmInference {
        inference?.let { return it }
        return loadMutex.withLock {
            // This second check inside the lock returns the engine that a caller who held the lock
            // earlier has already built.
            inference?.let { return@withLock it }
            if (!modelFile.exists() || modelFile.length() == 0L) {
                throw LocalLlmError(
                    "Modell-Bundle fehlt: ${modelFile.absolutePath} (${model.sourceHint}).",
                )
            }
            onProgress?.invoke(0.0)
            // The engine is built on Dispatchers.Default rather than on the caller's dispatcher.
            val engine = withContext(Dispatchers.Default) {
                val options = LlmInference.LlmInferenceOptions.builder()
                    .setModelPath(modelFile.absolutePath)
                    .setMaxTokens(model.contextTokens)
                    .setPreferredBackend(
                        when (backend) {
                            MediaPipeBackend.GPU -> LlmInference.Backend.GPU
                            MediaPipeBackend.CPU -> LlmInference.Backend.CPU
                        },
                    )
                    .build()
                try {
                    LlmInference.createFromOptions(appContext, options)
                } catch (e: Throwable) {
                    // Any Throwable from MediaPipe, errors included, is rethrown as LocalLlmError
                    // naming the model and the backend.
                    throw LocalLlmError(
                        "MediaPipe konnte ${model.displayName} nicht laden ($backend).",
                        e,
                    )
                }
            }
            onProgress?.invoke(1.0)
            // The field is set only after a successful load, so a failed load leaves it null and
            // the next call tries again.
            inference = engine
            engine
        }
    }

    override suspend fun generate(prompt: String, system: String?, temperature: Double, maxTokens: Int): String {
        val engine = ensureLoaded()
        // A null or blank system text sends the prompt alone; otherwise the system text comes
        // first, followed by a blank line.
        val fullPrompt = if (system.isNullOrBlank()) prompt else "$system\n\n$prompt"
        return withContext(Dispatchers.Default) {
            // A new session is made for every call, so no conversation state carries over between
            // generate calls; top-k is fixed at 40.
            val session = LlmInferenceSession.createFromOptions(
                engine,
                LlmInferenceSession.LlmInferenceSessionOptions.builder()
                    .setTemperature(temperature.toFloat())
                    .setTopK(40)
                    .build(),
            )
            // use closes the session after generateResponse returns or throws.
            session.use {
                it.addQueryChunk(fullPrompt)
                try {
                    it.generateResponse()
                } catch (e: Throwable) {
                    throw LocalLlmError("On-Device-Inferenz fehlgeschlagen (${model.displayName}).", e)
                }
            }
        }
    }

    override fun close() {
        inference?.close()
        inference = null
    }
}
