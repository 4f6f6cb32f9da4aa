package ev.mana.wordeck.android.data

/**
 * Baut die Datei-URL eines Mediums aus seiner ID; ohne ID gibt es keine URL.
 */
object MarketplaceMedia {
    private const val BASE = "https://media.decks.example"

    /**
     * A null mediaId returns null; otherwise variant defaults to "medium".
     */
    fun coverUrl(
        mediaId: String?,
        variant: String = "medium",
    ): String? = mediaId?.let { "$BASE/api/v1/media/$it/file/$variant" }
}
