package ev.mana.wordeck.android.data

/** Meldegründe: API-Schlüssel → Anzeige-Label. */
val REPORT_CATEGORIES =
    listOf(
        "spam" to "Spam",
        "copyright" to "Urheberrecht",
        "nsfw" to "Anstößige Inhalte",
        "misinformation" to "Falschinformation",
        "hate" to "Hass / Diskriminierung",
        "other" to "Sonstiges",
    )
