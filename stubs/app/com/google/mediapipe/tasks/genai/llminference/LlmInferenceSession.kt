// Stand-in for MediaPipe's LLM session (com.google.mediapipe:tasks-genai), which is not served
// here: it collects the query and answers from it with standInReply.
package com.google.mediapipe.tasks.genai.llminference

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LlmInferenceSession private constructor(private val engine: LlmInference) : AutoCloseable {
    class LlmInferenceSessionOptions private constructor(val temperature: Float, val topK: Int) {
        class Builder internal constructor() {
            private var temperature = 0.8f
            private var topK = 40
            fun setTemperature(value: Float) = apply { temperature = value }
            fun setTopK(value: Int) = apply { topK = value }
            fun build() = LlmInferenceSessionOptions(temperature, topK)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    private val query = StringBuilder()

    fun addQueryChunk(chunk: String) {
        query.append(chunk)
    }

    fun generateResponse(): String {
        check(!engine.closed) { "LlmInference is closed." }
        return standInReply(query.toString())
    }

    override fun close() = Unit

    companion object {
        @JvmStatic
        fun createFromOptions(engine: LlmInference, options: LlmInferenceSessionOptions) = LlmInferenceSession(engine)
    }
}

/**
 * The stand-in model's answer to [prompt]: a request for N cards on a topic gets a JSON array of N
 * cards about it, a card's front gets a back built from it, anything else its last line echoed.
 */
fun standInReply(prompt: String): String {
    Regex("""genau (\d+) Lernkarten zum Thema: (.+)""").find(prompt)?.let { m ->
        val (count, topic) = m.destructured
        return buildJsonArray {
            for (i in 1..count.toInt()) add(buildJsonObject {
                put("front", "${topic.trim()} – Frage $i")
                put("back", "${topic.trim()} – Antwort $i")
            })
        }.toString()
    }
    Regex("""Vorderseite der Karte: "(.*)"""").find(prompt)?.let { m ->
        return "Antwort zu „${m.groupValues[1]}“"
    }
    return "Antwort auf: ${prompt.trim().lines().last()}"
}
