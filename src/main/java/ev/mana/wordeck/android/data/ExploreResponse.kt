/*
 * Featured and trending public decks; either list decodes as empty when absent.
 */
package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ExploreResponse(
  val featured: List<PublicDeckEntry> = emptyList(),
  val trending: List<PublicDeckEntry> = emptyList(),
)
