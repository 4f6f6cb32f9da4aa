package ev.mana.llm

/** A chat message with its role. */
data class ByokMessage(val role: ByokRole, val content: String) {
    /**
     * There is no factory for ASSISTANT; use the constructor for those.
     */
    companion object {
        fun system(text: String) = ByokMessage(ByokRole.SYSTEM, text)
        fun user(text: String) = ByokMessage(ByokRole.USER, text)
    }
}
