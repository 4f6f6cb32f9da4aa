package ev.mana.llm

/** The public surface of the on-device LLM engine.
 *
 *  [generate] is a one-shot completion — pass the full prompt; the
 *  [system] parameter adds a system-level instruction.
 */
interface LocalLlm : AutoCloseable {
    /**
     * This is AutoCloseable, so close the engine when done, for example with use { }.
     */
    val model: LocalLlmModel
    suspend fun availability(): LocalLlmAvailability
    suspend fun prepare(onProgress: ((Double) -> Unit)? = null)
    suspend fun generate(
        prompt: String,
        system: String? = null,
        temperature: Double = 0.7,
        maxTokens: Int = 512,
    ): String
}
