package ev.mana.llm

/** Which backend actually produced a reply. */
enum class LlmSource {
    /** The on-device model. */
    ON_DEVICE,
    /** The user's own API key. */
    BYOK,
    /** No backend. */
    NONE,
}
