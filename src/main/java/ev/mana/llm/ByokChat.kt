/*
 * ByokChat sends chat, image-description and text-to-speech requests to an LLM provider chosen by
 * settings.provider, builds each request body as JSON text with kotlinx.serialization builders and
 * posts it with a Ktor HttpClient. Every public method first checks settings.isConfigured and
 * throws ByokError if it is false; chat and vision then branch on the provider. OpenAI and Mistral
 * share the chat/completions shape with Bearer auth, Anthropic uses /messages with an x-api-key
 * header, and Gemini uses generateContent with the key in the query string. Chat and vision
 * responses go through bodyOrThrow, then the first text piece is pulled from a provider-specific
 * JSON path, and a missing piece becomes ByokError. Speech posts only to /audio/speech and returns
 * raw bytes with a MIME type derived from the requested format.
 */
package ev.mana.llm

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Chat, vision and speech calls against a bring-your-own-key LLM provider. */
class ByokChat(private val http: HttpClient) {
    /**
     * Responses are parsed into untyped JSON trees and walked by key, so fields other than the
     * ones looked up are never read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Full chat completion — returns the assistant text for [settings]. */
    suspend fun complete(
        settings: ByokSettings,
        messages: List<ByokMessage>,
        temperature: Double = 0.7,
        maxTokens: Int = 2048,
    ): String {
        // maxTokens reaches only the Anthropic branch; the OpenAI/Mistral and Gemini chat requests
        // carry no token limit.
        if (!settings.isConfigured) throw ByokError("Kein API-Schlüssel hinterlegt.")
        return when (settings.provider) {
            // OpenAI and Mistral build identical requests and differ only through effectiveBaseUrl
            // and effectiveModel taken from settings.
            ByokProvider.OPENAI, ByokProvider.MISTRAL -> openAiChat(settings, messages, temperature)
            ByokProvider.ANTHROPIC -> anthropicChat(settings, messages, temperature, maxTokens)
            ByokProvider.GEMINI -> geminiChat(settings, messages, temperature)
        }
    }

    /** Shorthand: a single system + user prompt, returns the text. */
    suspend fun generate(settings: ByokSettings, system: String, user: String, temperature: Double = 0.7): String =
        complete(settings, listOf(ByokMessage.system(system), ByokMessage.user(user)), temperature)

    /**
     * Describes an image (multimodal) via the configured BYOK vision model and returns text.
     * [imageBase64] is the image encoded as standard base64 (no data-URI prefix).
     */
    suspend fun describeImage(
        settings: ByokSettings,
        prompt: String,
        imageBase64: String,
        mimeType: String = "image/jpeg",
        temperature: Double = 0.4,
        maxTokens: Int = 1024,
    ): String {
        if (!settings.isConfigured) throw ByokError("Kein API-Schlüssel hinterlegt.")
        // Unlike complete, which uses settings.effectiveModel, vision uses settings.model when it
        // is not blank and otherwise the provider's defaultVisionModel; a blank model under GEMINI
        // therefore sends GEMINI's defaultVisionModel.
        val model = settings.model.ifBlank { settings.provider.defaultVisionModel }
        return when (settings.provider) {
            ByokProvider.OPENAI, ByokProvider.MISTRAL ->
                openAiVision(settings, model, prompt, imageBase64, mimeType, temperature)
            ByokProvider.ANTHROPIC ->
                anthropicVision(settings, model, prompt, imageBase64, mimeType, temperature, maxTokens)
            ByokProvider.GEMINI ->
                geminiVision(settings, model, prompt, imageBase64, mimeType, temperature)
        }
    }

    /**
     * Text-to-speech via an OpenAI-compatible BYOK endpoint (`/audio/speech`). Returns raw audio
     * bytes plus a MIME type.
     * Throws if the provider can't do TTS or the call fails.
     */
    suspend fun synthesizeSpeech(
        settings: ByokSettings,
        text: String,
        voice: String = "alloy",
        model: String = "",
        format: String = "mp3",
    ): ByokSpeechResult {
        if (!settings.isConfigured) throw ByokError("Kein API-Schlüssel hinterlegt.")
        // Only providers whose supportsSpeech is true get past this point; the error names the
        // provider by displayName.
        if (!settings.provider.supportsSpeech) {
            throw ByokError("${settings.provider.displayName} kann kein TTS.")
        }
        val body = buildJsonObject {
            // A blank model argument, which is the default, falls back to the provider's
            // defaultSpeechModel.
            put("model", model.ifBlank { settings.provider.defaultSpeechModel })
            put("voice", voice)
            put("input", text)
            put("response_format", format)
        }.toString()
        // Bearer auth is used here for every provider that passed the supportsSpeech check.
        val response = http.post("${settings.effectiveBaseUrl}/audio/speech") {
            header(HttpHeaders.Authorization, "Bearer ${settings.apiKey}")
            setBody(TextContent(body, ContentType.Application.Json))
        }
        // The body is read as text only on failure and cut to 160 characters; on success the bytes
        // are read once, below, with readRawBytes.
        if (response.status.value !in 200..299) {
            throw ByokError("TTS HTTP ${response.status.value}: ${response.bodyAsText().take(160)}")
        }
        // The MIME type follows the format string, so "wav" gives "audio/wav". Any unlisted
        // format, such as "flac", is still sent as response_format but labelled "audio/mpeg".
        val mime = when (format) { "mp3" -> "audio/mpeg"; "wav" -> "audio/wav"; "aac" -> "audio/aac"; "opus" -> "audio/opus"; else -> "audio/mpeg" }
        return ByokSpeechResult(response.readRawBytes(), mime)
    }

    /**
     * The body is read before the status check so that the error message can quote its first 200
     * characters; on a 2xx status the whole text goes back to the caller for parsing.
     */
    private suspend fun bodyOrThrow(resp: io.ktor.client.statement.HttpResponse): String {
        val body = resp.bodyAsText()
        if (resp.status.value !in 200..299) {
            throw ByokError("LLM HTTP ${resp.status.value}: ${body.take(200)}")
        }
        return body
    }

    // --- OpenAI / Mistral (chat/completions) ---
    private suspend fun openAiChat(settings: ByokSettings, messages: List<ByokMessage>, temperature: Double): String {
        // Messages keep their order and are sent unchanged, each as role (msg.role.wire) plus
        // plain string content, with system messages left inside the list.
        val body = buildJsonObject {
            put("model", settings.effectiveModel)
            put("temperature", temperature)
            putJsonArray("messages") {
                messages.forEach { msg ->
                    add(buildJsonObject {
                        put("role", msg.role.wire)
                        put("content", msg.content)
                    })
                }
            }
        }.toString()
        val text = bodyOrThrow(http.post("${settings.effectiveBaseUrl}/chat/completions") {
            header(HttpHeaders.Authorization, "Bearer ${settings.apiKey}")
            setBody(TextContent(body, ContentType.Application.Json))
        })
        // The answer is choices[0].message.content; an empty choices array or any missing key
        // makes the chain null and ends in ByokError.
        val root = json.parseToJsonElement(text).jsonObject
        return root["choices"]?.jsonArray?.firstOrNull()?.jsonObject
            ?.get("message")?.jsonObject?.get("content")?.jsonPrimitive?.content
            ?: throw ByokError("LLM-Antwort ohne Inhalt.")
    }

    // --- Anthropic (messages) ---
    private suspend fun anthropicChat(
        settings: ByokSettings,
        messages: List<ByokMessage>,
        temperature: Double,
        maxTokens: Int,
    ): String {
        // Anthropic takes system text as a separate top-level field, so system messages are
        // removed from the list and joined with a blank line; system messages "A" and "B" become
        // "A\n\nB". The other messages keep their relative order.
        val system = messages.filter { it.role == ByokRole.SYSTEM }.joinToString("\n\n") { it.content }
        val chat = messages.filter { it.role != ByokRole.SYSTEM }
        val body = buildJsonObject {
            put("model", settings.effectiveModel)
            put("max_tokens", maxTokens)
            put("temperature", temperature)
            // When no system message exists, the joined text is empty and the field is left out
            // entirely.
            if (system.isNotBlank()) put("system", system)
            putJsonArray("messages") {
                chat.forEach { msg ->
                    add(buildJsonObject {
                        put("role", msg.role.wire)
                        put("content", msg.content)
                    })
                }
            }
        }.toString()
        // Anthropic authenticates with x-api-key plus a fixed anthropic-version header instead of
        // a Bearer token.
        val text = bodyOrThrow(http.post("${settings.effectiveBaseUrl}/messages") {
            header("x-api-key", settings.apiKey)
            header("anthropic-version", "2023-06-01")
            setBody(TextContent(body, ContentType.Application.Json))
        })
        val root = json.parseToJsonElement(text).jsonObject
        // Only the text of the first content block is returned; any later blocks are ignored.
        return root["content"]?.jsonArray?.firstOrNull()?.jsonObject
            ?.get("text")?.jsonPrimitive?.content
            ?: throw ByokError("LLM-Antwort ohne Inhalt.")
    }

    // --- Google Gemini (generateContent; key as query param) ---
    private suspend fun geminiChat(settings: ByokSettings, messages: List<ByokMessage>, temperature: Double): String {
        // This is the same system split as for Anthropic, but here the joined text becomes a
        // single part of systemInstruction.
        val system = messages.filter { it.role == ByokRole.SYSTEM }.joinToString("\n\n") { it.content }
        val chat = messages.filter { it.role != ByokRole.SYSTEM }
        val body = buildJsonObject {
            if (system.isNotBlank()) {
                putJsonObject("systemInstruction") {
                    putJsonArray("parts") { add(buildJsonObject { put("text", system) }) }
                }
            }
            putJsonArray("contents") {
                chat.forEach { msg ->
                    add(buildJsonObject {
                        // Gemini knows only "user" and "model": ASSISTANT maps to "model", and
                        // every other remaining role maps to "user".
                        put("role", if (msg.role == ByokRole.ASSISTANT) "model" else "user")
                        putJsonArray("parts") { add(buildJsonObject { put("text", msg.content) }) }
                    })
                }
            }
            // Temperature is nested under generationConfig rather than placed at the top level.
            putJsonObject("generationConfig") { put("temperature", temperature) }
        }.toString()
        // The API key travels in the query string, so this request sends no auth header.
        val url = "${settings.effectiveBaseUrl}/models/${settings.effectiveModel}:generateContent?key=${settings.apiKey}"
        val text = bodyOrThrow(http.post(url) {
            setBody(TextContent(body, ContentType.Application.Json))
        })
        val root = json.parseToJsonElement(text).jsonObject
        // The answer is candidates[0].content.parts[0].text; a missing candidate, part or key ends
        // in ByokError.
        return root["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
            ?.get("content")?.jsonObject?.get("parts")?.jsonArray?.firstOrNull()?.jsonObject
            ?.get("text")?.jsonPrimitive?.content
            ?: throw ByokError("LLM-Antwort ohne Inhalt.")
    }

    // --- Vision: OpenAI / Mistral (image_url data-URI) ---
    private suspend fun openAiVision(
        settings: ByokSettings, model: String, prompt: String, image64: String, mime: String, temperature: Double,
    ): String {
        // The request is one user message whose content holds a text part and then an image part.
        // The image is embedded as a data URI, so a PNG becomes "data:image/png;base64," followed
        // by the given base64 text.
        val body = buildJsonObject {
            put("model", model)
            put("temperature", temperature)
            putJsonArray("messages") {
                add(buildJsonObject {
                    put("role", "user")
                    putJsonArray("content") {
                        add(buildJsonObject { put("type", "text"); put("text", prompt) })
                        add(buildJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") { put("url", "data:$mime;base64,$image64") }
                        })
                    }
                })
            }
        }.toString()
        // The endpoint, auth and response path are the same as in openAiChat.
        val text = bodyOrThrow(http.post("${settings.effectiveBaseUrl}/chat/completions") {
            header(HttpHeaders.Authorization, "Bearer ${settings.apiKey}")
            setBody(TextContent(body, ContentType.Application.Json))
        })
        val root = json.parseToJsonElement(text).jsonObject
        return root["choices"]?.jsonArray?.firstOrNull()?.jsonObject
            ?.get("message")?.jsonObject?.get("content")?.jsonPrimitive?.content
            ?: throw ByokError("LLM-Antwort ohne Inhalt.")
    }

    // --- Vision: Anthropic (image source block) ---
    private suspend fun anthropicVision(
        settings: ByokSettings, model: String, prompt: String, image64: String, mime: String,
        temperature: Double, maxTokens: Int,
    ): String {
        // The model comes from describeImage's fallback rather than effectiveModel, and no system
        // field is sent.
        val body = buildJsonObject {
            put("model", model)
            put("max_tokens", maxTokens)
            put("temperature", temperature)
            putJsonArray("messages") {
                add(buildJsonObject {
                    put("role", "user")
                    putJsonArray("content") {
                        add(buildJsonObject { put("type", "text"); put("text", prompt) })
                        add(buildJsonObject {
                            put("type", "image")
                            // The image goes in as a base64 source block carrying its media type,
                            // not as a data URI.
                            putJsonObject("source") {
                                put("type", "base64")
                                put("media_type", mime)
                                put("data", image64)
                            }
                        })
                    }
                })
            }
        }.toString()
        // The headers are the same as in anthropicChat, and only the first content block's text is
        // returned.
        val text = bodyOrThrow(http.post("${settings.effectiveBaseUrl}/messages") {
            header("x-api-key", settings.apiKey)
            header("anthropic-version", "2023-06-01")
            setBody(TextContent(body, ContentType.Application.Json))
        })
        val root = json.parseToJsonElement(text).jsonObject
        return root["content"]?.jsonArray?.firstOrNull()?.jsonObject
            ?.get("text")?.jsonPrimitive?.content
            ?: throw ByokError("LLM-Antwort ohne Inhalt.")
    }

    // --- Vision: Google Gemini (inline_data part) ---
    private suspend fun geminiVision(
        settings: ByokSettings, model: String, prompt: String, image64: String, mime: String, temperature: Double,
    ): String {
        // The request has a single user turn: a text part for the prompt, then an inline_data part
        // carrying the MIME type and base64 data.
        val body = buildJsonObject {
            putJsonArray("contents") {
                add(buildJsonObject {
                    put("role", "user")
                    putJsonArray("parts") {
                        add(buildJsonObject { put("text", prompt) })
                        add(buildJsonObject {
                            putJsonObject("inline_data") {
                                put("mime_type", mime)
                                put("data", image64)
                            }
                        })
                    }
                })
            }
            putJsonObject("generationConfig") { put("temperature", temperature) }
        }.toString()
        // The vision model picked in describeImage is put into the path, and the key again goes in
        // the query string.
        val url = "${settings.effectiveBaseUrl}/models/$model:generateContent?key=${settings.apiKey}"
        val text = bodyOrThrow(http.post(url) {
            setBody(TextContent(body, ContentType.Application.Json))
        })
        val root = json.parseToJsonElement(text).jsonObject
        return root["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
            ?.get("content")?.jsonObject?.get("parts")?.jsonArray?.firstOrNull()?.jsonObject
            ?.get("text")?.jsonPrimitive?.content
            ?: throw ByokError("LLM-Antwort ohne Inhalt.")
    }
}
