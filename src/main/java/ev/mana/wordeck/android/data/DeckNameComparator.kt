package ev.mana.wordeck.android.data

import ev.mana.wordeck.domain.DeckProjection

/** Sortiert Decks nach Namen, ohne Groß-/Kleinschreibung zu beachten. */
class DeckNameComparator : Comparator<DeckProjection> {
    /**
     * Names differing only in case compare as equal, returning 0.
     */
    override fun compare(a: DeckProjection, b: DeckProjection): Int =
        a.name.lowercase().compareTo(b.name.lowercase())
}
