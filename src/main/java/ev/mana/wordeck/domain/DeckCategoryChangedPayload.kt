/*
 * Serializable record pairing a deck id with its optional new category.
 */
package ev.mana.wordeck.domain

import kotlinx.serialization.Serializable

/**
 * A null or absent newCategory decodes as null through its default.
 */
@Serializable
data class DeckCategoryChangedPayload(val deckId: String, val newCategory: String? = null)
