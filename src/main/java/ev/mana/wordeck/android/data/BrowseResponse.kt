/*
 * Decoded response holding public deck entries and a total count.
 */
package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

/**
 * Fields missing on decode fall back to an empty list and zero.
 */
@Serializable
data class BrowseResponse(
    val items: List<PublicDeckEntry> = emptyList(),
    val total: Int = 0,
)
