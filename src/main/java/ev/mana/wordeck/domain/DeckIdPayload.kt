/*
 * Serializable payload that carries a deck id and nothing else.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class DeckIdPayload(val deckId: String)
