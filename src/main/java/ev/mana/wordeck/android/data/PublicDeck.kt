package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

/**
 * `PublicDeck` — the wire shape of a public store deck row.
 *
 * Field names mirror the JSON exactly.
 */
@Serializable
data class PublicDeck(
    val id: String,
    val slug: String,
    val title: String,
    val description: String? = null,
    val language: String? = null,
    val category: String? = null,
    val license: String = "",
    val priceCredits: Int = 0,
    val coverMediaId: String? = null,
)
