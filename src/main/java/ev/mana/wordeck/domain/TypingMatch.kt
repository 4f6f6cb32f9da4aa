/*
 * The three grades a typed answer can receive.
 */
package ev.mana.wordeck.domain

enum class TypingMatch { CORRECT, CLOSE, WRONG }
