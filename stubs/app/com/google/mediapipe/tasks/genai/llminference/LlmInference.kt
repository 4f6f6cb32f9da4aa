// Stand-in for MediaPipe's on-device LLM engine (com.google.mediapipe:tasks-genai), which is not
// served here: it loads only when the model file is there and answers from the prompt it is given.
package com.google.mediapipe.tasks.genai.llminference

import android.content.Context
import java.io.File

class LlmInference private constructor(val options: LlmInferenceOptions) : AutoCloseable {
    enum class Backend { DEFAULT, CPU, GPU }

    class LlmInferenceOptions private constructor(val modelPath: String, val maxTokens: Int, val preferredBackend: Backend) {
        class Builder internal constructor() {
            private var modelPath = ""
            private var maxTokens = 512
            private var backend = Backend.DEFAULT
            fun setModelPath(path: String) = apply { modelPath = path }
            fun setMaxTokens(tokens: Int) = apply { maxTokens = tokens }
            fun setPreferredBackend(preferred: Backend) = apply { backend = preferred }
            fun build() = LlmInferenceOptions(modelPath, maxTokens, backend)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    var closed: Boolean = false
        private set

    override fun close() {
        closed = true
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: LlmInferenceOptions): LlmInference {
            val file = File(options.modelPath)
            check(file.isFile && file.length() > 0) { "Model file not found: ${options.modelPath}" }
            return LlmInference(options)
        }
    }
}
