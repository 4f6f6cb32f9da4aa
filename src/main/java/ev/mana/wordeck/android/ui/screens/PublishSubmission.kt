/*
 * Submits a local deck to the marketplace from form state. It registers the author when hasAuthor
 * is false, creates the deck, then publishes the cards of deckId under the given version. Compose
 * MutableState objects carry the inputs and report back through busy, message and done.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.runtime.MutableState
import ev.mana.wordeck.android.data.MarketplaceClient
import ev.mana.wordeck.android.data.WordeckRepository

/** Runs the publish flow: author opt-in if needed, deck init, then card publish. */
private class PublishSubmission(
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val mp: MarketplaceClient,
    private val repo: WordeckRepository,
    private val deckId: String,
    private val hasAuthor: MutableState<Boolean>,
    private val authorSlug: MutableState<String>,
    private val authorName: MutableState<String>,
    private val deckSlug: MutableState<String>,
    private val title: MutableState<String>,
    private val language: MutableState<String>,
    private val license: MutableState<String>,
    private val semver: MutableState<String>,
    private val changelog: MutableState<String>,
    private val done: MutableState<Boolean>,
) {
    /**
     * An exception in any step stops the later steps and is not rethrown. Its text goes to message
     * through friendlyError instead.
     */
    suspend fun run() {
        busy.value = true
        message.value = null
        runCatching {
            // Step 1: author opt-in (once).
            if (!hasAuthor.value) {
                val slug = authorSlug.value.trim()
                // A blank display name falls back to the raw, untrimmed slug. For example, name "
                // " with slug " ana" gives pretty " ana".
                val pretty = authorName.value.trim().ifBlank { authorSlug.value }
                mp.upsertAuthor(slug, pretty)
                // This flag is set only after upsertAuthor returns, so if a later step fails, a
                // retry skips the author step.
                hasAuthor.value = true
            }

            // Step 2: init the deck from the form fields.
            mp.initDeck(
                slug = deckSlug.value.trim(),
                title = title.value.trim(),
                description = null,
                language = language.value.trim(),
                license = license.value.trim(),
            )

            // Step 3: publish the deck's cards + fields.
            val cards = repo.listCards(deckId)
            // Each card becomes a pair of its mapped type and its parsed fields, in the order
            // listCards returns them.
            val payload =
                cards.map { c -> toMarketplaceType(c.type) to repo.parseFields(c.fieldsJson) }
            mp.publish(
                slug = deckSlug.value.trim(),
                semver = semver.value.trim(),
                changelog = changelog.value,
                cards = payload,
            )
        }
            .onSuccess { done.value = true }
            .onFailure { message.value = friendlyError(it.message) }
        // This runs after both handlers, so busy clears whether the steps succeed or fail.
        busy.value = false
    }
}
