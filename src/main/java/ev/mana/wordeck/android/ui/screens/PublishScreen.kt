/*
 * Builds a Compose screen that publishes a local deck to a marketplace. On entry, an effect reads
 * the deck's name and card count from the repository, prefills title and slug, and, when signed
 * in, asks the marketplace API for the author profile. Every form value lives in remembered state,
 * which publish() reads in a coroutine to create the author if needed, then the deck entry, then a
 * release. The result sets either the published flag or an error passed through friendlyError. The
 * view shows one of four branches: signed out, no cards, published, or the form.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthStatus
import ev.mana.wordeck.android.WordeckApp
import kotlinx.coroutines.launch

/** Lowercases, transliterates German umlauts and joins the rest with hyphens (at most 60 chars). */
fun slugify(input: String): String {
    // Lookups happen after lowercase(), so capital umlauts are transliterated too.
    val map = mapOf('ä' to "ae", 'ö' to "oe", 'ü' to "ue", 'ß' to "ss")
    val out = StringBuilder()
    for (ch in input.lowercase()) out.append(map[ch] ?: ch)
    // Any run of other characters, accented letters outside the map included, collapses to one
    // hyphen. For example, "Über Äpfel!" becomes "ueber aepfel!", then "ueber-aepfel-", and after
    // the trim "ueber-aepfel". The 60-character cut is applied after the trim.
    return out.toString().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(60)
}

/** [slugify] for a field being typed: a trailing separator stays one hyphen, so a next word can follow. */
private fun slugifyTyped(input: String): String =
    slugify(input).let { if (it.isNotEmpty() && !input.last().isLetterOrDigit()) "$it-" else it }

// Wire token (marketplace vocabulary) for a local drill type.
internal fun toMarketplaceType(type: String): String = when (type) {
    "typing" -> "type-in"
    else -> type
}

@Composable
fun PublishScreen(deckId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Inside remember, the cast and container lookup run once for this composition. The cast
    // throws if the application context is not a WordeckApp.
    val container = remember { (ctx.applicationContext as WordeckApp).container }
    val repo = container.repo
    val api = container.marketplace
    val scope = rememberCoroutineScope()
    // Collecting as state recomposes the screen on sign-in or sign-out, and isSignedIn is a key of
    // the effect below.
    val auth by container.auth.status.collectAsState()

    var deckName by remember { mutableStateOf("") }
    var cardCount by remember { mutableStateOf(0) }
    // This is three-state. It is null while the profile is unknown or its load failed, true when
    // an author exists, and false when the form must create one.
    var hasAuthor by remember { mutableStateOf<Boolean?>(null) }
    var authorSlug by remember { mutableStateOf("") }
    var authorName by remember { mutableStateOf("") }
    var slug by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var lang by remember { mutableStateOf("de") }
    var license by remember { mutableStateOf("CC-BY-4.0") }
    var version by remember { mutableStateOf("1.0.0") }
    var changelog by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var published by remember { mutableStateOf(false) }

    val isSignedIn = auth is AuthStatus.SignedIn

    // Signing in changes a key, so the effect restarts. Title and slug are filled only when blank,
    // so text the user typed survives a rerun.
    LaunchedEffect(deckId, isSignedIn) {
        val d = repo.deck(deckId)
        deckName = d?.name ?: "Deck"
        cardCount = repo.cardCount(deckId)
        if (title.isBlank()) title = deckName
        if (slug.isBlank()) slug = slugify(deckName)
        // When signed out, only the local deck data is loaded and no API call is made.
        if (!isSignedIn) return@LaunchedEffect
        runCatching { api.author() }
            .onSuccess { a ->
                hasAuthor = a != null
                if (a != null) {
                    authorSlug = a.slug
                    authorName = a.displayName
                } else if (authorName.isBlank()) {
                    authorName = ((auth as? AuthStatus.SignedIn)?.email ?: "")
                        .substringBefore('@').ifBlank { "Autor" }
                    authorSlug = slugify(authorName)
                }
            }
            .onFailure {
                // On failure hasAuthor is null, so the author fields stay hidden, canPublish
                // ignores the author slug, and publish() skips the author upsert.
                hasAuthor = null
                error = "Author-Profil laden fehlgeschlagen: ${it.message}"
            }
    }

    fun publish() {
        scope.launch {
            // Setting busy disables the button through canPublish, which blocks a second
            // concurrent launch from the UI.
            busy = true; error = null
            // A hyphen left at the end while typing is trimmed before the slugs are sent.
            slug = slug.trim('-'); authorSlug = authorSlug.trim('-')
            runCatching {
                // The author is created first; if this throws, runCatching skips the publish calls
                // and the error is shown. Once created, a retry after a later failure skips it.
                if (hasAuthor == false) { api.upsertAuthor(authorSlug, authorName); hasAuthor = true }
                // The deck entry, then a release with each card as its marketplace type and fields.
                api.initDeck(slug, title, repo.deck(deckId)?.description, lang, license)
                // Cards are read fresh at publish time and paired as (marketplace type, parsed
                // fields), in the order listCards returns them.
                val cards = repo.listCards(deckId).map { c -> toMarketplaceType(c.type) to repo.parseFields(c.fieldsJson) }
                // A blank changelog is sent as null rather than an empty string.
                api.publish(slug = slug, semver = version, changelog = changelog.ifBlank { null }, cards = cards)
            }
                .onSuccess { published = true }
                .onFailure { error = friendlyError(it.message) }
            // Reached after either outcome, so the button is re-enabled for a retry after an
            // error.
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Veröffentlichen", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = onBack) { Text("Zurück") }
        }
        Spacer(Modifier.height(8.dp))
        Text("$deckName · $cardCount Karten", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))

        // Branch order matters. Being signed out hides everything else, and an empty deck hides
        // the form even when signed in.
        when {
            !isSignedIn -> Text("Zum Veröffentlichen im Einstellungen-Tab anmelden.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            cardCount < 1 -> Text("Dieses Deck hat keine Karten — füge erst Karten hinzu.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            published -> {
                // Once published is true, the form is replaced and stays gone for this screen
                // instance.
                Text("✓ Veröffentlicht als $slug (v$version).", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text("Im Entdecken-Tab findest du dein Deck.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> {
                if (hasAuthor == false) {
                    Text("Autor-Profil (einmalig)", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    // The author slug follows the name only while it is empty. After it is filled
                    // once, name edits leave it unchanged.
                    Field("Autor-Name", authorName) { authorName = it; if (authorSlug.isBlank()) authorSlug = slugify(it) }
                    // This keeps the slug in slug form as the user types, with one trailing hyphen
                    // allowed so the next word can follow.
                    Field("Autor-Slug", authorSlug) { authorSlug = slugifyTyped(it) }
                    Spacer(Modifier.height(16.dp))
                }
                Text("Deck", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                Field("Titel", title) { title = it }
                // Slugified on every keystroke; a hyphen at the end stays until publish() trims it.
                Field("Slug (eindeutig)", slug) { slug = slugifyTyped(it) }
                // Input is forced to at most two lowercase characters. It is not checked against
                // any list of language codes.
                Field("Sprache (ISO, z. B. de)", lang) { lang = it.lowercase().take(2) }
                Field("Lizenz", license) { license = it }
                // The version is sent as typed. Whether it is valid or higher than the last
                // release is decided by the server, whose error text friendlyError maps.
                Field("Version (semver)", version) { version = it }
                Field("Changelog (optional)", changelog) { changelog = it }
                Spacer(Modifier.height(16.dp))
                // Author completeness matters only when hasAuthor is false, meaning a profile must
                // be created first.
                val canPublish = !busy && slug.isNotBlank() && title.isNotBlank() &&
                    (hasAuthor != false || authorSlug.isNotBlank())
                Button(onClick = { publish() }, modifier = Modifier.fillMaxWidth(), enabled = canPublish) {
                    Text(if (busy) "Veröffentliche…" else "Veröffentlichen")
                }
                // Errors from loading the profile or from publishing appear here, but only while
                // the form branch is shown.
                error?.let {
                    Spacer(Modifier.height(12.dp))
                    // This is capped at four lines because unmapped server messages are displayed
                    // raw.
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

@Composable
private fun Field(label: String, value: String, onValueChange: (String) -> Unit) {
    // A single line suits these short values. The caller's handler decides how each edit is
    // normalised.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label) },
    )
    Spacer(Modifier.height(8.dp))
}

/**
 * Checks run in order and match substrings, so a message containing both "slug_taken" and "403"
 * gets the slug text. A message matching none of them is returned unchanged.
 */
internal fun friendlyError(raw: String?): String = when {
    raw == null -> "Unbekannter Fehler."
    raw.contains("slug_taken") -> "Dieser Slug ist schon vergeben — wähle einen anderen."
    raw.contains("semver_not_greater") -> "Version muss höher als die letzte sein."
    raw.contains("moderation_block") -> "Inhalt von der Moderation abgelehnt."
    raw.contains("invalid_slug") -> "Ungültiger Slug."
    raw.contains("403") -> "Keine Berechtigung (gehört das Deck dir?)."
    else -> raw
}
