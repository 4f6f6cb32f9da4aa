package ev.mana.llm

/** A reply together with where it came from. */
data class LlmReply(val text: String, val source: LlmSource)
