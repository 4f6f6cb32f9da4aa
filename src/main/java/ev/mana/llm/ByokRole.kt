package ev.mana.llm

/** The role of a chat message, with its name on the wire. */
enum class ByokRole(val wire: String) {
    /**
     * The wire string, not the constant name, is sent, so renaming constants is harmless.
     */
    SYSTEM("system"),
    USER("user"),
    ASSISTANT("assistant"),
}
