package ev.mana.wordeck.android.data

import ev.mana.llm.ByokChat
import ev.mana.llm.ByokProvider
import ev.mana.llm.ByokSettings
import ev.mana.llm.LlmRouting
import ev.mana.llm.LlmSource
import ev.mana.llm.LocalLlm
import ev.mana.llm.ManaLlm

import io.ktor.client.HttpClient

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * On-device-first AI for the word cards.
 * Routing via the shared mana-llm adapter ([ManaLlm]): the on-device LLM is preferred
 * when available, with a configured BYOK key as the fallback.
 */
class LlmClient(
    http: HttpClient,
    private val prefs: AppPreferences,
    local: LocalLlm? = null,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val byok = ByokChat(http)
    /**
     * BYOK is offered as a fallback only when the settings built from current preferences are
     * configured; otherwise the lambda yields null.
     */
    private val mana = ManaLlm(local, byok) { settings().takeIf { it.isConfigured } }

    private suspend fun settings() = ByokSettings(
        apiKey = prefs.byokKeyNow(),
        provider = ByokProvider.OPENAI,
        model = prefs.byokModelNow(),
        baseUrl = prefs.byokBaseUrlNow(),
    )

    /** AI available only when a source (on-device or BYOK key) is resolvable. */
    suspend fun isConfigured(): Boolean = mana.resolveSource() != LlmSource.NONE

    private suspend fun chat(system: String, user: String, temperature: Double = 0.7): String =
        mana.generate(system, user, temperature = temperature, routing = LlmRouting.PREFER_ON_DEVICE).text

    /** Generate [count] front/back cards on [topic]; [language] "en" means English, anything else German. */
    suspend fun generateCards(topic: String, count: Int, language: String): List<GeneratedCard> {
        // Any language code other than "en" falls back to German.
        val lang = if (language == "en") "English" else "Deutsch"
        val system = "Du erstellst kompakte Lernkarten (Spaced Repetition). Antworte AUSSCHLIESSLICH mit " +
            "einem JSON-Array, keine Erklärung, kein Markdown. Jedes Element: {\"front\": \"Frage\", " +
            "\"back\": \"Antwort\"}. Kurze, atomare Fakten."
        val user = "Sprache: $lang. Erstelle genau $count Lernkarten zum Thema: $topic"
        return parseCards(chat(system, user, temperature = 0.6))
    }

    /** A suggested back/example for an already-typed [front]. Returns trimmed plain text. */
    suspend fun suggestExample(front: String): String {
        val system = "Du hilfst beim Erstellen von Lernkarten. Antworte knapp, nur die Antwort/das Beispiel, ohne Vorrede."
        val user = "Vorderseite der Karte: \"$front\". Gib eine passende Rückseite/ein Beispiel."
        return chat(system, user, temperature = 0.7).trim()
    }

    /** Extract a JSON array from a possibly-wrapped LLM reply into basic cards. */
    private fun parseCards(raw: String): List<GeneratedCard> {
        // Strip the "```json" prefix before the bare "```" one; in the other order the "json" tag
        // would stay at the front of the text.
        val clean = raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        // Use the outermost brackets so any prose the model puts around the array is ignored.
        val start = clean.indexOf('[')
        val end = clean.lastIndexOf(']')
        if (start < 0 || end <= start) return emptyList()
        // Unparseable text or a non-array result gives an empty list instead of throwing.
        val arr = runCatching { json.parseToJsonElement(clean.substring(start, end + 1)) as? JsonArray }
            .getOrNull() ?: return emptyList()
        return arr.mapNotNull { el ->
            // An element that is no object, or a front or back that is no plain value, counts as blank.
            val o = el as? JsonObject ?: return@mapNotNull null
            val front = (o["front"] as? JsonPrimitive)?.content?.trim().orEmpty()
            val back = (o["back"] as? JsonPrimitive)?.content?.trim().orEmpty()
            // Cards with a blank front or back are dropped, so the list can be shorter than the
            // requested count.
            if (front.isEmpty() || back.isEmpty()) null
            else GeneratedCard(type = "basic",
                fields = mapOf("front" to front, "back" to back))
        }
    }
}
