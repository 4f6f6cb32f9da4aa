package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

/** A published release of a public deck. */
@Serializable
data class PublicDeckVersion(
    val id: String = "",
    val semver: String = "",
    val changelog: String? = null,
    val cardCount: Int = 0,
    val publishedAt: String? = null,
)
