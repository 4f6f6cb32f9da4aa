package ev.mana.llm

/**
 * A cloud LLM provider reachable with the user's own API key. The BYOK
 * provider registry: add a provider by adding an entry here.
 */
enum class ByokProvider(
    val displayName: String,
    val defaultBaseUrl: String,
    val defaultModel: String,
    val availableModels: List<String>,
    /** True for OpenAI-compatible APIs. */
    val openAiCompatible: Boolean,
    val defaultVisionModel: String,
) {
    /**
     * Each entry's defaultModel and defaultVisionModel both appear in its availableModels; keep
     * that true when adding a provider.
     */
    OPENAI("OpenAI", "https://api.openai.com/v1", "gpt-4o-mini",
        listOf("gpt-4o-mini", "gpt-4o", "gpt-4.1-mini", "o4-mini"), true, "gpt-4o"),
    MISTRAL("Mistral AI", "https://api.mistral.ai/v1", "mistral-small-latest",
        listOf("mistral-small-latest", "mistral-large-latest", "pixtral-12b"), true, "pixtral-12b"),
    ANTHROPIC("Anthropic", "https://api.anthropic.com/v1", "claude-sonnet-4-5",
        listOf("claude-sonnet-4-5", "claude-haiku-4-5"), false, "claude-sonnet-4-5"),
    GEMINI("Google Gemini", "https://generativelanguage.googleapis.com/v1beta", "gemini-2.5-flash",
        listOf("gemini-2.5-flash", "gemini-2.5-pro"), false, "gemini-2.5-flash");

    /** Text-to-speech support — only OpenAI speaks. */
    val supportsSpeech: Boolean get() = this == OPENAI
    val defaultSpeechModel: String get() = if (this == OPENAI) "tts-1" else ""
    /**
     * Empty for every provider except OPENAI, like defaultSpeechModel, so check supportsSpeech
     * first.
     */
    val voices: List<String> get() = if (this == OPENAI)
        listOf("alloy", "echo", "fable", "onyx", "nova", "shimmer") else emptyList()

    companion object {
        // Matches the constant name, not displayName, ignoring case: "gemini" gives GEMINI,
        // "Google Gemini" gives null.
        fun fromId(id: String): ByokProvider? =
            entries.firstOrNull { it.name.equals(id, ignoreCase = true) }
    }
}
