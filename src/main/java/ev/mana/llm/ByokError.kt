/*
 * Unchecked exception that carries only a message and takes no cause.
 */
package ev.mana.llm

class ByokError(message: String) : RuntimeException(message)
