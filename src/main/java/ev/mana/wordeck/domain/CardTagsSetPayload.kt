/*
 * Serializable payload that names a card by id and carries a list of tags.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

@Serializable
data class CardTagsSetPayload(val cardId: String, val tags: List<String>)
