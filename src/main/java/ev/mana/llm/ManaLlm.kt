package ev.mana.llm

/**
 * The routing choke-point for every Mana AI feature.
 *
 *  1. If an on-device model is configured and ready (and routing allows it) → run locally.
 *  2. Else, if a BYOK cloud is configured → send text there.
 *  3. Else → LlmUnavailable.
 *
 * Call sites use generate/summarize and read LlmReply.source to see which layer answered.
 */
class ManaLlm(
    private val local: LocalLlm? = null,
    private val byok: ByokChat? = null,
    private val settings: suspend () -> ByokSettings? = { null }
) {

    // BYOK_ONLY never queries the local model, and ON_DEVICE_ONLY never reads settings. A null or
    // unconfigured setting yields NONE.
    suspend fun resolveSource(routing: LlmRouting = LlmRouting.PREFER_ON_DEVICE): LlmSource {
        val localReady = when (routing) {
            LlmRouting.BYOK_ONLY -> false
            else -> local?.availability()?.isReady == true
        }
        if (localReady) return LlmSource.ON_DEVICE
        return when (routing) {
            LlmRouting.ON_DEVICE_ONLY -> LlmSource.NONE
            else -> {
                // This check comes before settings(), so settings() is never invoked when no cloud
                // client exists.
                if (byok == null) return LlmSource.NONE
                val cfg = settings()
                if (cfg != null && cfg.isConfigured) LlmSource.BYOK else LlmSource.NONE
            }
        }
    }

    /**
     * Single-turn generation. [system] is the instruction scaffold; [user] the actual prompt.
     */
    suspend fun generate(
        system: String,
        user: String,
        temperature: Double = 0.7,
        maxTokens: Int = 512,
        routing: LlmRouting = LlmRouting.PREFER_ON_DEVICE
    ): LlmReply = when (resolveSource(routing)) {
        // The local model takes user before system, while byok takes system before user.
        LlmSource.ON_DEVICE ->
            LlmReply(local!!.generate(user, system, temperature, maxTokens), LlmSource.ON_DEVICE)
        LlmSource.BYOK -> {
            // Settings are read again here, and the !! assumes settings() still returns the
            // non-null value seen in resolveSource.
            val cfg = settings()!!
            LlmReply(byok!!.generate(cfg, system, user, temperature), LlmSource.BYOK)
        }
        LlmSource.NONE -> throw LlmUnavailable(
            when (routing) {
                LlmRouting.ON_DEVICE_ONLY -> "Kein On-Device-Modell geladen."
                LlmRouting.BYOK_ONLY -> "Kein API-Schlüssel hinterlegt."
                else -> "Weder On-Device-Modell noch API-Schlüssel verfügbar."
            }
        )
    }

    /** Convenience: summarize a block of text. */
    suspend fun summarize(text: String, routing: LlmRouting = LlmRouting.PREFER_ON_DEVICE): LlmReply =
        generate(
            system = "Du fasst Texte knapp und sachlich auf Deutsch zusammen. " +
                "Antworte mit einer Zeile Überschrift, dann zwei bis drei Sätzen.",
            user = text,
            temperature = 0.3,
            maxTokens = 256,
            routing = routing
        )
}
