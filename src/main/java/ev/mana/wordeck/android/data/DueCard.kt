package ev.mana.wordeck.android.data

import ev.mana.wordeck.domain.CardProjection
import ev.mana.wordeck.domain.ReviewProjection

/**
 * A flattened due card: the card data plus its current review state.
 */
data class DueCard(
  val card: CardProjection,
  val subIndex: Int,
  val review: ReviewProjection?,
)
