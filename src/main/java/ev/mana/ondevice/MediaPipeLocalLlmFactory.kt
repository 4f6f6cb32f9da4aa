/*
 * Builds MediaPipeLocalLlm instances whose model file defaults to one file per model, named by its
 * fileName, in a "models" folder under the app's files directory.
 */
package ev.mana.ondevice

import android.content.Context
import ev.mana.llm.LocalLlmModel
import java.io.File

object MediaPipeLocalLlmFactory {
    fun modelFile(context: Context, model: LocalLlmModel): File {
        // mkdirs runs on every call and its result is not checked.
        val dir = File(context.filesDir, "models").apply { mkdirs() }
        return File(dir, model.fileName)
    }

    fun create(
        context: Context,
        model: LocalLlmModel,
        backend: MediaPipeBackend = MediaPipeBackend.GPU,
        modelFile: File = modelFile(context, model),
    ): MediaPipeLocalLlm {
        return MediaPipeLocalLlm(context, model, modelFile, backend)
    }
}
