package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

/** An entry in the block list. */
@Serializable
data class BlockEntry(
    val authorSlug: String,
    val displayName: String = "",
)
