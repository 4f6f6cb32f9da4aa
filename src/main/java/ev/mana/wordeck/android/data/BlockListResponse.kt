/*
 * Wire shape for the block list; a missing blocks field decodes as empty.
 */
package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

@Serializable
data class BlockListResponse(val blocks: List<BlockEntry> = emptyList())
