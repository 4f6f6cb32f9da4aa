package ev.mana.wordeck.android.data

import kotlinx.serialization.Serializable

/**
 * Only slug is required when decoding; absent flags decode as false.
 */
@Serializable
data class MarketplaceAuthor(
    val slug: String,
    val displayName: String = "",
    val verifiedMana: Boolean = false,
    val verifiedCommunity: Boolean = false,
    val pseudonym: Boolean = false,
)

/** A public deck's owner is its marketplace author. */
typealias PublicDeckOwner = MarketplaceAuthor
