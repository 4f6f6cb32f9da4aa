/*
 * Maps the language code held in WordeckI18n.lang to UI labels for actions, loading and failure
 * states, tabs and navigation. Every label except actionOk is a getter that reads lang on each
 * access, so assigning a new code changes the next text read with no reset step. Codes are
 * compared exactly. For most labels only "en" selects English, and a few labels also handle "fr",
 * "es" and "it". Any other code, and any of those three where a label has no branch for it, gets
 * the German text.
 */
package ev.mana.wordeck.android.i18n

import ev.mana.wordeck.android.i18n.WordeckI18n.lang

/** Translated action, state, tab and navigation strings; German is the fallback. */
object WordeckStrings {
    /**
     * Plain property, evaluated once when the object is first used; the same text serves every
     * language.
     */
    val actionOk: String = "OK"
    val actionSave: String get() = if (lang == "en") "Save" else "Speichern"
    val actionAdd: String get() = if (lang == "en") "Add" else "Hinzufügen"
    val actionCancel: String get() = if (lang == "en") "Cancel" else "Abbrechen"
    val actionDone: String get() = if (lang == "en") "Done" else "Fertig"
    val actionDelete: String get() = if (lang == "en") "Delete" else "Löschen"
    /**
     * One of the few labels with French, Spanish and Italian branches; for example, lang "it"
     * gives "Cerca", while "de" or "pt" gives "Suchen".
     */
    val actionSearch: String get() = when (lang) {
        "en" -> "Search"
        "fr" -> "Rechercher"
        "es" -> "Buscar"
        "it" -> "Cerca"
        else -> "Suchen"
    }
    val searchClose: String get() = if (lang == "en") "Close search" else "Suche schließen"
    val actionRefresh: String get() = if (lang == "en") "Refresh" else "Aktualisieren"
    val actionBack: String get() = if (lang == "en") "Back" else "Zurück"
    val actionNone: String get() = if (lang == "en") "None" else "Keine"
    val actionOpenOriginal: String get() = if (lang == "en") "Open original" else "Original öffnen"
    val actionOpenInBrowser: String get() = if (lang == "en") "Open in browser" else "Im Browser öffnen"
    val actionFavorite: String get() = if (lang == "en") "Favorite" else "Favorit"
    val actionFavoriteRemove: String get() = if (lang == "en") "Remove favorite" else "Favorit entfernen"
    val actionArchive: String get() = if (lang == "en") "Archive" else "Archivieren"
    val actionShare: String get() = if (lang == "en") "Share …" else "Teilen …"
    val actionShareShort: String get() = if (lang == "en") "Share" else "Teilen"
    val actionCopy: String get() = if (lang == "en") "Copy" else "Kopieren"
    val actionCopyLink: String get() = if (lang == "en") "Copy link" else "Link kopieren"
    val actionRestore: String get() = if (lang == "en") "Restore" else "Wiederherstellen"
    val actionSelect: String get() = if (lang == "en") "Select" else "Auswählen"
    val actionDeselect: String get() = if (lang == "en") "Deselect" else "Abwählen"

    /**
     * The count is inserted unchanged with no plural form, so 1 gives "1 selected".
     */
    fun selectCount(count: Int): String =
        if (lang == "en") "$count selected" else "$count ausgewählt"

    /**
     * Picks singular or plural per language. French treats 0 and 1 as singular, so cardsCount(0)
     * is "0 carte" in French but "0 cards" in English, and negative counts take the plural.
     */
    fun cardsCount(n: Int): String = when (lang) {
        "en" -> if (n == 1) "$n card" else "$n cards"
        "fr" -> if (n == 0 || n == 1) "$n carte" else "$n cartes"
        "es" -> if (n == 1) "$n tarjeta" else "$n tarjetas"
        "it" -> if (n == 1) "$n carta" else "$n carte"
        else -> if (n == 1) "$n Karte" else "$n Karten"
    }
    val stateLoading: String get() = if (lang == "en") "Loading" else "Wird geladen"
    val stateActionFailed: String get() = if (lang == "en") "Action failed" else "Aktion fehlgeschlagen"

    val tabStudy: String get() = when (lang) {
        "en" -> "Study"
        "fr" -> "Réviser"
        "es" -> "Estudiar"
        "it" -> "Studia"
        else -> "Lernen"
    }
    /**
     * Has no "en" branch, so English falls to the else case and gets "Decks".
     */
    val tabDecks: String get() = when (lang) {
        "es" -> "Mazos"
        "fr" -> "Collections"
        "it" -> "Mazzi"
        else -> "Decks"
    }
    val navToday: String get() = when (lang) {
        "en" -> "Today"
        else -> "Heute"
    }
    val navDiscover: String get() = when (lang) {
        "en" -> "Discover"
        "fr" -> "Découvrir"
        "es" -> "Explorar"
        "it" -> "Esplora"
        else -> "Entdecken"
    }
    val navPlaces: String get() = when (lang) {
        "en" -> "Places"
        else -> "Orte"
    }
    val navMap: String get() = when (lang) {
        "en" -> "Map"
        else -> "Karte"
    }
}
