/*
 * Checks MarketplaceClient against a loopback server: calls needing a login fail before sending
 * anything, errors carry a cut body, the query string keeps only the filters given, and JSON is
 * mapped to the deck detail. An AuthClient with the Tokens store supplies the Bearer token for
 * author calls, and a missing author comes back as null.
 */
package ev.mana.rules

import ev.mana.wordeck.android.data.MarketplaceClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In Robolectric, like the app: OkHttp reads android.os.Build, which only the sandbox can initialise.
@RunWith(RobolectricTestRunner::class)
class MarketplaceClientTest {
    @Test fun authorActionsNeedABearerAndSendNothingWithoutOne() = TestHttp().use { server ->
        val client = MarketplaceClient(server.http, server.url)
        // This client has no AuthClient, so each author action throws IllegalStateException before
        // any request.
        listOf<suspend () -> Any?>({ client.author() }, { client.blockAuthor("x") }, { client.reportDeck("s", "spam", null) }).forEach { call ->
            val e = assertThrows(IllegalStateException::class.java) { runBlocking { call() } }
            assertEquals("Login nötig", e.message)
        }
        assertEquals(0, server.seen.size)
    }

    @Test fun errorBodiesAreCutAndAnEmptyAuthorIsNull() = TestHttp().use { server ->
        val client = MarketplaceClient(server.http, server.url + "/")
        server.json(409, """{"error":"slug_taken"}""" + " ".repeat(300))
        // A blank query and a null language are left out, so only the defaults sort=recent,
        // limit=30 and offset=0 stay in the URL.
        val e = assertThrows(RuntimeException::class.java) { runBlocking { client.browse(query = " ", language = null) } }
        // The body is 22 + 300 characters long, and the message keeps the first 200: the
        // 22-character JSON plus 178 spaces.
        assertEquals("Marketplace HTTP 409: " + """{"error":"slug_taken"}""" + " ".repeat(178), e.message)
        assertEquals("/api/v1/marketplace/decks?sort=recent&limit=30&offset=0", server.seen.last().uri)
        server.json(body = """{"deck":{"id":"1","slug":"s","title":"T","price_credits":5},"latest_version":{"semver":"2.0.0"}}""")
        val detail = runBlocking { client.deck("s") }
        // Snake-case keys map to priceCredits and latestVersion, and the missing owner becomes
        // null.
        assertEquals(listOf(5, "2.0.0", null), listOf(detail.deck.priceCredits, detail.latestVersion?.semver, detail.owner))
        server.json(body = "")
        // The stored token is sent unchanged as the Bearer value.
        val signedIn = MarketplaceClient(server.http, server.url, ev.mana.core.auth.AuthClient(server.http, server.url, Tokens("h.e30.s")))
        assertNull(runBlocking { signedIn.author() })
        assertEquals("Bearer h.e30.s", server.seen.last().headers["authorization"])
        // An empty body and a literal null both give a null author.
        server.json(body = "null")
        assertNull(runBlocking { signedIn.author() })
    }

    /**
     * Returns a fixed token and ignores saves, so the token stays the same across calls.
     */
    private class Tokens(private val token: String?) : ev.mana.core.auth.TokenStore {
        override fun load() = token
        override fun save(token: String?) = Unit
    }
}
