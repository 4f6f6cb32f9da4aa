/*
 * Wraps a Ktor HttpClient for the marketplace endpoints. Each public method builds a request
 * against the shared base URL, passes the response through ensureOk, and decodes the body text
 * with one shared Json instance. Author actions get a token through bearer, which throws before
 * any request goes out if auth is absent or the token fetch fails. deck does the same token lookup
 * but carries on without a token. Request bodies are built with the kotlinx JSON builders and sent
 * as raw JSON text.
 */
package ev.mana.wordeck.android.data

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * HTTP client for the public marketplace under `/api/v1/marketplace/`. Two
 * surfaces:
 *
 *  - **Browse + read** ([explore], [browse], [deck], [cards]) work without a
 *    bearer; [deck] sends one when it can get it.
 *  - **Author actions** ([upsertAuthor], [initDeck], [publish], [reportDeck],
 *    [blockAuthor], …) need a bearer from [auth].
 *
 * Without [auth], or when no token can be fetched, [bearer] fails with
 * "Login nötig".
 */
class MarketplaceClient(
    private val http: HttpClient,
    apiBaseUrl: String = "https://api.marketplace.example",
    private val auth: AuthClient? = null,
) {
    private val base = "${apiBaseUrl.trimEnd('/')}/api/v1/marketplace"
    /**
     * Unknown response fields are ignored, so extra server fields do not break decoding. SnakeCase
     * maps a property such as displayName to display_name when decoding. The request bodies below
     * write their keys by hand, so this strategy does not affect them.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        namingStrategy = JsonNamingStrategy.SnakeCase
    }

    /**
     * runCatching turns any exception from freshAccessToken into null. A failed refresh and a
     * missing auth therefore both end in error(), which throws IllegalStateException.
     */
    private suspend fun bearer(): String =
        auth?.let { runCatching { it.freshAccessToken() }.getOrNull() } ?: error("Login nötig")

    /**
     * bearer() is evaluated inside the request builder, so a missing token aborts the call before
     * the POST is sent.
     */
    private suspend fun postJson(path: String, bodyJson: String): HttpResponse =
        http.post("$base$path") {
            header(HttpHeaders.Authorization, "Bearer ${bearer()}")
            setBody(TextContent(bodyJson, ContentType.Application.Json))
        }

    /** The landing payload. */
    suspend fun explore(): ExploreResponse {
        val resp = http.get("$base/explore") { accept(ContentType.Application.Json) }
        ensureOk(resp)
        return json.decodeFromString<ExploreResponse>(resp.bodyAsText())
    }

    suspend fun browse(
        query: String? = null,
        sort: String = "recent",
        language: String? = null,
        limit: Int = 30,
        offset: Int = 0,
    ): BrowseResponse {
        val resp = http.get("$base/decks") {
            accept(ContentType.Application.Json)
            // A null or blank query drops q entirely, and a null language drops that parameter.
            // sort, limit and offset are always sent, with defaults of "recent", 30 and 0.
            query?.takeIf { it.isNotBlank() }?.let { parameter("q", it) }
            parameter("sort", sort)
            language?.let { parameter("language", it) }
            parameter("limit", limit)
            parameter("offset", offset)
        }
        ensureOk(resp)
        return json.decodeFromString<BrowseResponse>(resp.bodyAsText())
    }

    suspend fun deck(slug: String): PublicDeckDetail {
        // Send the bearer when we have one, but never require it.
        val token = auth?.let { runCatching { it.freshAccessToken() }.getOrNull() }
        val resp = http.get("$base/decks/$slug") {
            accept(ContentType.Application.Json)
            // With no token the request goes out without an Authorization header, the same as the
            // other read calls.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        ensureOk(resp)
        return json.decodeFromString<PublicDeckDetail>(resp.bodyAsText())
    }

    suspend fun cards(slug: String): List<MarketplaceCard> {
        val resp = http.get("$base/decks/$slug/cards") { accept(ContentType.Application.Json) }
        ensureOk(resp)
        // The response is decoded as a wrapper object, and only its cards list is returned.
        return json.decodeFromString<DeckCardsResponse>(resp.bodyAsText()).cards
    }

    // ── Author actions (logged-in only) ─────────────────────────────────────

    /** The caller's own author profile, or null when the backend returns none. */
    suspend fun author(): MarketplaceAuthor? {
        val resp = http.get("$base/authors/me") {
            header(HttpHeaders.Authorization, "Bearer ${bearer()}")
            accept(ContentType.Application.Json)
        }
        ensureOk(resp)
        // The body is trimmed before the check. A response of " null\n" or an empty body therefore
        // maps to null instead of a decode error.
        val body = resp.bodyAsText().trim()
        return if (body == "null" || body.isEmpty()) null else json.decodeFromString<MarketplaceAuthor>(body)
    }

    /** Create or update the author profile. */
    suspend fun upsertAuthor(slug: String, displayName: String): MarketplaceAuthor {
        val body = buildJsonObject {
            put("slug", slug)
            put("displayName", displayName)
        }.toString()
        val resp = postJson("/authors/me", body)
        ensureOk(resp)
        return json.decodeFromString<MarketplaceAuthor>(resp.bodyAsText())
    }

    /** Create a marketplace deck entry. */
    suspend fun initDeck(
        slug: String,
        title: String,
        description: String?,
        language: String?,
        license: String,
    ): PublicDeck {
        val body = buildJsonObject {
            put("slug", slug)
            put("title", title)
            // A blank or null description is left out of the body. A null language is still
            // written as an explicit JSON null, and priceCredits is always 0.
            description?.takeIf { it.isNotBlank() }?.let { put("description", it) }
            put("language", language)
            put("license", license)
            put("priceCredits", 0)
        }.toString()
        val resp = postJson("/decks", body)
        ensureOk(resp)
        return json.decodeFromString<PublicDeck>(resp.bodyAsText())
    }

    /** Publish a release with the given cards as (type, fields) pairs. */
    suspend fun publish(
        slug: String,
        semver: String,
        changelog: String?,
        cards: List<Pair<String, Map<String, String>>>,
    ) {
        val body = buildJsonObject {
            put("semver", semver)
            changelog?.takeIf { it.isNotBlank() }?.let { put("changelog", it) }
            // Each pair becomes one object. For example, ("basic", {front: "a", back: "b"}) yields
            // {"type":"basic","fields":{"front":"a","back":"b"}}. Field values are always JSON
            // strings.
            put("cards", buildJsonArray {
                cards.forEach { (type, fields) ->
                    add(buildJsonObject {
                        put("type", type)
                        putJsonObject("fields") {
                            fields.forEach { (k, v) -> put(k, v) }
                        }
                    })
                }
            })
        }.toString()
        val resp = postJson("/decks/$slug/publish", body)
        // On success the response body is not read, and the method returns Unit.
        ensureOk(resp)
    }

    suspend fun reportDeck(slug: String, category: String, comment: String?): ReportResponse {
        val body = buildJsonObject {
            put("category", category)
            // The comment goes under the key "body" and is only included when it is not blank.
            comment?.takeIf { it.isNotBlank() }?.let { put("body", it) }
        }.toString()
        val resp = postJson("/decks/$slug/report", body)
        ensureOk(resp)
        return json.decodeFromString<ReportResponse>(resp.bodyAsText())
    }

    suspend fun blockAuthor(slug: String) {
        val resp = http.post("$base/authors/$slug/block") {
            header(HttpHeaders.Authorization, "Bearer ${bearer()}")
            // An empty JSON object is sent as the body. The author to block is given only by the
            // slug in the path.
            setBody(TextContent("{}", ContentType.Application.Json))
        }
        ensureOk(resp)
    }

    suspend fun unblockAuthor(slug: String) {
        // The unblock is a DELETE to the same path that blockAuthor POSTs to, and it sends no
        // body.
        val resp = http.delete("$base/authors/$slug/block") {
            header(HttpHeaders.Authorization, "Bearer ${bearer()}")
        }
        ensureOk(resp)
    }

    suspend fun myBlocks(): List<BlockEntry> {
        val resp = http.get("$base/me/blocks") {
            header(HttpHeaders.Authorization, "Bearer ${bearer()}")
            accept(ContentType.Application.Json)
        }
        ensureOk(resp)
        // Only the blocks list of the wrapper object is returned.
        return json.decodeFromString<BlockListResponse>(resp.bodyAsText()).blocks
    }

    private suspend fun ensureOk(resp: HttpResponse) {
        // Any status from 200 to 299 passes. Anything else throws a RuntimeException with the
        // status code and at most the first 200 characters of the body, for example "Marketplace
        // HTTP 404: …".
        if (resp.status.value in 200..299) return
        throw RuntimeException("Marketplace HTTP ${resp.status.value}: ${resp.bodyAsText().take(200)}")
    }
}
