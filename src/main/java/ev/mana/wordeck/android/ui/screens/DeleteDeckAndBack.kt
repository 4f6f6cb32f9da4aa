/*
 * Deletes a deck through the repository and then navigates back.
 */
package ev.mana.wordeck.android.ui.screens

import ev.mana.wordeck.android.data.WordeckRepository

private class DeleteDeckAndBack(
    private val repository: WordeckRepository,
    private val deckId: String,
    private val onBack: () -> Unit,
) {
    suspend operator fun invoke() {
        repository.deleteDeck(deckId)
        // Runs only after deleteDeck returns; if deletion throws, onBack is skipped.
        onBack()
    }
}
