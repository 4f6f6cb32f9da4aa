/*
 * Describes one publicly listed deck as a kotlinx-serializable record, and only slug and title
 * must be present when decoding.
 */
package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

/**
 * Fields that are missing when decoding get their defaults: null, zero, false or an empty license.
 */
@Serializable
data class PublicDeckEntry(
    val slug: String,
    val title: String,
    val description: String? = null,
    val language: String? = null,
    val category: String? = null,
    val license: String = "",
    val priceCredits: Int = 0,
    val cardCount: Int = 0,
    val starCount: Int = 0,
    val subscriberCount: Int = 0,
    val coverMediaId: String? = null,
    val isFeatured: Boolean = false,
    val owner: PublicDeckOwner? = null,
)
