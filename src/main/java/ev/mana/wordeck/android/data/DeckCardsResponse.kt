/*
 * Serializable deck slug, version id and card list; missing fields decode to empty defaults.
 */
package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

@Serializable
internal data class DeckCardsResponse(
  val slug: String = "",
  val versionId: String = "",
  val cards: List<MarketplaceCard> = emptyList(),
)
