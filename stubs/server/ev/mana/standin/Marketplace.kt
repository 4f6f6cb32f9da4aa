// Stand-in for the marketplace API under /api/v1/marketplace, in memory: what is published is kept
// and served back; the author is the subject of the bearer token; blocked authors' decks are hidden
// from whoever blocked them. Answers in snake_case, as the app's client reads them.
package ev.mana.standin

import com.sun.net.httpserver.HttpExchange
import ev.mana.core.auth.Jwt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Marketplace {
    data class Author(val subject: String, val slug: String, val displayName: String)
    data class Version(val id: String, val semver: String, val changelog: String?, val cards: JsonArray)
    class Deck(
        val id: String, val slug: String, val owner: String, var title: String, var description: String?,
        var language: String?, var license: String,
    ) {
        val versions = mutableListOf<Version>()
        val reporters = mutableSetOf<String>()
        /** The latest release's card count, which also ranks "popular" and "trending". */
        val cardCount get() = versions.last().cards.size
    }

    private val authors = mutableMapOf<String, Author>()
    private val decks = linkedMapOf<String, Deck>()
    private val blocks = mutableMapOf<String, MutableSet<String>>()
    private var ids = 0

    @Synchronized
    fun handle(ex: HttpExchange, path: String) {
        val subject = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(Jwt::subject)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val parts = path.trim('/').split('/')
        val method = ex.requestMethod
        fun needSubject(): String? = subject.also { if (it == null) ex.reply(401, """{"error":"unauthorized"}""") }
        when {
            method == "GET" && path == "/explore" -> {
                val visible = published(subject)
                ex.reply(200, obj("featured" to JsonArray(visible.takeLast(5).reversed().map(::entry)),
                    "trending" to JsonArray(visible.sortedByDescending { it.cardCount }.take(5).map(::entry))))
            }
            method == "GET" && path == "/decks" -> {
                val q = query["q"].orEmpty()
                var hits = published(subject).filter {
                    q.isBlank() || it.title.contains(q, true) || it.description.orEmpty().contains(q, true)
                }.filter { query["language"] == null || it.language == query["language"] }
                hits = if (query["sort"] == "popular") hits.sortedByDescending { it.cardCount } else hits.reversed()
                val offset = query["offset"]?.toInt() ?: 0
                val limit = query["limit"]?.toInt() ?: 30
                ex.reply(200, obj("items" to JsonArray(hits.drop(offset).take(limit).map(::entry)), "total" to JsonPrimitive(hits.size)))
            }
            method == "GET" && parts.size == 2 && parts[0] == "decks" -> {
                val d = decks[parts[1]]?.takeIf { it.versions.isNotEmpty() } ?: return ex.reply(404, """{"error":"not_found"}""")
                val v = d.versions.last()
                ex.reply(200, obj(
                    "deck" to deckJson(d),
                    "latest_version" to obj("id" to JsonPrimitive(v.id), "semver" to JsonPrimitive(v.semver),
                        "changelog" to JsonPrimitive(v.changelog), "card_count" to JsonPrimitive(v.cards.size)),
                    "owner" to authorJson(authors.getValue(d.owner)),
                ).toString())
            }
            method == "GET" && parts.size == 3 && parts[0] == "decks" && parts[2] == "cards" -> {
                val d = decks[parts[1]]?.takeIf { it.versions.isNotEmpty() } ?: return ex.reply(404, """{"error":"not_found"}""")
                ex.reply(200, obj("slug" to JsonPrimitive(d.slug), "version_id" to JsonPrimitive(d.versions.last().id),
                    "cards" to d.versions.last().cards))
            }
            path == "/authors/me" -> {
                val sub = needSubject() ?: return
                if (method == "GET") return ex.reply(200, authors[sub]?.let(::authorJson)?.toString() ?: "null")
                val body = Json.parseToJsonElement(ex.body()).jsonObject
                val slug = body.str("slug").orEmpty()
                if (!slug.matches(SLUG)) return ex.reply(400, """{"error":"invalid_slug"}""")
                if (authors.values.any { it.slug == slug && it.subject != sub }) return ex.reply(409, """{"error":"slug_taken"}""")
                val author = Author(sub, slug, body.str("displayName").orEmpty()).also { authors[sub] = it }
                ex.reply(200, authorJson(author).toString())
            }
            method == "POST" && path == "/decks" -> {
                val sub = needSubject() ?: return
                if (sub !in authors) return ex.reply(403, """{"error":"author_required"}""")
                val body = Json.parseToJsonElement(ex.body()).jsonObject
                val slug = body.str("slug").orEmpty()
                if (!slug.matches(SLUG)) return ex.reply(400, """{"error":"invalid_slug"}""")
                val d = decks[slug]
                if (d != null && d.owner != sub) return ex.reply(409, """{"error":"slug_taken"}""")
                val deck = (d ?: Deck("deck-${++ids}", slug, sub, "", null, null, "").also { decks[slug] = it }).apply {
                    title = body.str("title").orEmpty(); description = body.str("description")
                    language = body.str("language"); license = body.str("license").orEmpty()
                }
                ex.reply(201, deckJson(deck).toString())
            }
            method == "POST" && parts.size == 3 && parts[0] == "decks" && parts[2] == "publish" -> {
                val sub = needSubject() ?: return
                val d = decks[parts[1]] ?: return ex.reply(404, """{"error":"not_found"}""")
                if (d.owner != sub) return ex.reply(403, """{"error":"forbidden"}""")
                val body = Json.parseToJsonElement(ex.body()).jsonObject
                val semver = body.str("semver").orEmpty()
                val last = d.versions.lastOrNull()?.semver
                if (last != null && !greater(semver, last)) return ex.reply(409, """{"error":"semver_not_greater"}""")
                d.versions += Version("v-${++ids}", semver, body.str("changelog"), body["cards"]!!.jsonArray)
                ex.reply(201, """{"ok":true}""")
            }
            method == "POST" && parts.size == 3 && parts[0] == "decks" && parts[2] == "report" -> {
                val sub = needSubject() ?: return
                val d = decks[parts[1]] ?: return ex.reply(404, """{"error":"not_found"}""")
                val category = Json.parseToJsonElement(ex.body()).jsonObject.str("category")
                if (category !in CATEGORIES) return ex.reply(400, """{"error":"invalid_category"}""")
                val fresh = d.reporters.add(sub)
                ex.reply(200, obj("ok" to JsonPrimitive(true), "already_reported" to JsonPrimitive(!fresh),
                    "report_id" to JsonPrimitive("r-${d.slug}-${d.reporters.size}")))
            }
            parts.size == 3 && parts[0] == "authors" && parts[2] == "block" -> {
                val sub = needSubject() ?: return
                if (authors.values.none { it.slug == parts[1] }) return ex.reply(404, """{"error":"not_found"}""")
                val mine = blocks.getOrPut(sub) { mutableSetOf() }
                if (method == "DELETE") mine -= parts[1] else mine += parts[1]
                ex.reply(204, "")
            }
            method == "GET" && path == "/me/blocks" -> {
                val sub = needSubject() ?: return
                val list = blocks[sub].orEmpty().map { slug ->
                    obj("author_slug" to JsonPrimitive(slug), "display_name" to JsonPrimitive(authors.values.first { it.slug == slug }.displayName))
                }
                ex.reply(200, obj("blocks" to JsonArray(list)))
            }
            else -> ex.reply(404, """{"error":"not_found"}""")
        }
    }

    /** How many users reported the deck [slug]. */
    @Synchronized fun reportsOf(slug: String): Int = decks[slug]?.reporters?.size ?: 0

    private fun published(viewer: String?): List<Deck> {
        val blocked = blocks[viewer].orEmpty()
        return decks.values.filter { it.versions.isNotEmpty() && authors.getValue(it.owner).slug !in blocked }
    }

    private fun deckJson(d: Deck) = buildJsonObject {
        put("id", d.id); put("slug", d.slug); put("title", d.title); put("description", d.description)
        put("language", d.language); put("license", d.license); put("price_credits", 0)
    }

    private fun entry(d: Deck) = JsonObject(deckJson(d) + mapOf(
        "card_count" to JsonPrimitive(d.cardCount),
        "owner" to authorJson(authors.getValue(d.owner)),
    ))

    private fun authorJson(a: Author) = buildJsonObject { put("slug", a.slug); put("display_name", a.displayName) }

    private fun obj(vararg pairs: Pair<String, kotlinx.serialization.json.JsonElement>) = JsonObject(mapOf(*pairs))

    private fun HttpExchange.reply(status: Int, json: JsonObject) = reply(status, json.toString())

    private fun greater(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c > 0
        }
        return false
    }

    companion object {
        private val SLUG = Regex("[a-z0-9][a-z0-9-]{0,59}")
        private val CATEGORIES = setOf("spam", "copyright", "nsfw", "misinformation", "hate", "other")
    }
}
