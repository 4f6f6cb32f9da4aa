/*
 * A card with a type string and its field values keyed by name.
 */
package ev.mana.wordeck.android.data

data class GeneratedCard(
  val type: String,
  val fields: Map<String, String>,
)
