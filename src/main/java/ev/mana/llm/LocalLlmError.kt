package ev.mana.llm

/** Errors raised by the on-device engine. */
class LocalLlmError(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
