/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package ev.mana.llm

class LlmUnavailable(message: String) : RuntimeException(message)
