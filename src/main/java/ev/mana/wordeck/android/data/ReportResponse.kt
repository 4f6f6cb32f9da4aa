/*
 * Serializable response to a report request; every field has a default.
 */
package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportResponse(
    val ok: Boolean = true,
    val alreadyReported: Boolean = false,
    val reportId: String? = null,
)
