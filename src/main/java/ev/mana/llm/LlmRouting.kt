package ev.mana.llm

/**
 * How requests are routed between the on-device model and a BYOK cloud
 * model.
 */
enum class LlmRouting {
    ON_DEVICE_ONLY,
    /**
     * This is the only mode that involves both backends; the other two pin one.
     */
    PREFER_ON_DEVICE,
    BYOK_ONLY,
}
