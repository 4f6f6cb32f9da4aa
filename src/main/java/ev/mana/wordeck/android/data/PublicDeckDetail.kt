/*
 * Pairs a public deck with its optional latest version and owner, which default to null when
 * absent.
 */
package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicDeckDetail(
    val deck: PublicDeck,
    val latestVersion: PublicDeckVersion? = null,
    val owner: PublicDeckOwner? = null
)
