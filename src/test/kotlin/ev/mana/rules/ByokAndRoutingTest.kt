/*
 * Checks three things against a loopback TestHttp server: how ByokChat shapes the request and
 * reads the answer for each provider, how it turns HTTP failures and empty answers into ByokError,
 * and how ManaLlm picks between a local model and a configured key. Each step sets the canned
 * answer with json before the call and then inspects the last entry of server.seen. FakeLocal
 * records the prompts it gets and counts its availability checks. With those counts, the routing
 * test shows which source was consulted and how often the settings lambda was read.
 */
package ev.mana.rules

import ev.mana.llm.ByokChat
import ev.mana.llm.ByokError
import ev.mana.llm.ByokProvider
import ev.mana.llm.ByokSettings
import ev.mana.llm.LlmRouting
import ev.mana.llm.LlmSource
import ev.mana.llm.LlmUnavailable
import ev.mana.llm.LocalLlm
import ev.mana.llm.LocalLlmAvailability
import ev.mana.llm.LocalLlmModel
import ev.mana.llm.ManaLlm
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In Robolectric, like the app: OkHttp reads android.os.Build, which only the sandbox can initialise.
@RunWith(RobolectricTestRunner::class)
class ByokAndRoutingTest {
    /**
     * Parses the recorded request body as a JSON object, so a body that is not an object fails the
     * test here.
     */
    private fun body(s: Seen): JsonObject = Json.parseToJsonElement(s.body).jsonObject
    /**
     * The !! makes a missing key fail with a NullPointerException instead of an assertion
     * mismatch.
     */
    private fun JsonObject.str(k: String) = this[k]!!.jsonPrimitive.content

    @Test fun eachProviderGetsItsOwnRequestAndAnswerFormat() = TestHttp().use { server ->
        val chat = ByokChat(server.http)
        // json replaces the server's answer for every later request, so each provider step must
        // set its own answer first.
        server.json(body = """{"choices":[{"message":{"content":"hola"}}]}""")
        // Even with a trailing "//" on the base URL, the request must still go to
        // /chat/completions, so trailing slashes are not doubled into the path.
        assertEquals("hola", runBlocking { chat.generate(ByokSettings("k1", baseUrl = server.url + "//"), "S", "U") })
        val openAi = server.seen.last()
        assertEquals(listOf("POST", "/chat/completions", "Bearer k1"), listOf(openAi.method, openAi.uri, openAi.headers["authorization"]))
        // No provider or model is given, so these are the defaults: the OpenAI-style format with
        // gpt-4o-mini.
        assertEquals("gpt-4o-mini", body(openAi).str("model"))
        // The system prompt and the user prompt travel as two messages, in that order.
        assertEquals(listOf("system", "user"), body(openAi)["messages"]!!.jsonArray.map { it.jsonObject.str("role") })

        server.json(body = """{"content":[{"text":"salut"}]}""")
        val anthropic = ByokSettings("k2", ByokProvider.ANTHROPIC, baseUrl = server.url)
        assertEquals("salut", runBlocking { chat.generate(anthropic, "A", "U") })
        val a = server.seen.last()
        // The Anthropic format sends the key in x-api-key plus a version header instead of a
        // Bearer token.
        assertEquals(listOf("/messages", "k2", "2023-06-01"), listOf(a.uri, a.headers["x-api-key"], a.headers["anthropic-version"]))
        // The system prompt moves to a top-level field, so messages holds only the user turn. The
        // max_tokens value 2048 is read back as primitive content.
        assertEquals(listOf("A", "2048"), listOf(body(a).str("system"), body(a).str("max_tokens")))
        assertEquals(1, body(a)["messages"]!!.jsonArray.size)

        // The answer has two parts but only "ciao" comes back, so only the first part's text is
        // used.
        server.json(body = """{"candidates":[{"content":{"parts":[{"text":"ciao"},{"text":"x"}]}}]}""")
        val gemini = ByokSettings("k3", ByokProvider.GEMINI, model = "g", baseUrl = server.url)
        assertEquals("ciao", runBlocking { chat.generate(gemini, "G", "U") })
        val g = server.seen.last()
        // The Gemini format puts the model in the path and the key in the query string, and sends
        // no Authorization header.
        assertEquals("/models/g:generateContent?key=k3", g.uri)
        assertEquals(null, g.headers["authorization"])
        assertEquals("G", body(g)["systemInstruction"]!!.jsonObject["parts"]!!.jsonArray[0].jsonObject.str("text"))
    }

    @Test fun errorsAndEmptyAnswersBecomeByokErrorsAndNoKeySendsNothing() = TestHttp().use { server ->
        val chat = ByokChat(server.http)
        val settings = ByokSettings("k", baseUrl = server.url)
        // The body is 300 characters long, and the error message keeps only its first 200.
        server.json(429, "x".repeat(300))
        val http = assertThrows(ByokError::class.java) { runBlocking { chat.generate(settings, "S", "U") } }
        assertEquals("LLM HTTP 429: " + "x".repeat(200), http.message)
        // An empty choices array counts as an answer without content and throws instead of
        // returning an empty string.
        server.json(body = """{"choices":[]}""")
        val empty = assertThrows(ByokError::class.java) { runBlocking { chat.generate(settings, "S", "U") } }
        assertEquals("LLM-Antwort ohne Inhalt.", empty.message)
        // A key of only spaces must throw before any request, so the count of seen requests stays
        // unchanged.
        val before = server.seen.size
        assertThrows(ByokError::class.java) { runBlocking { chat.generate(ByokSettings(" ", baseUrl = server.url), "S", "U") } }
        assertEquals(before, server.seen.size)
    }

    /**
     * ready switches availability between Available and RequiresDownload. asked counts
     * availability calls, and prompts keeps each (prompt, system) pair.
     */
    private class FakeLocal(var ready: Boolean) : LocalLlm {
        val prompts = mutableListOf<Pair<String, String?>>()
        var asked = 0
        override val model = LocalLlmModel.QWEN25_0_5B
        override suspend fun availability(): LocalLlmAvailability {
            asked++
            return if (ready) LocalLlmAvailability.Available else LocalLlmAvailability.RequiresDownload(model)
        }
        override suspend fun prepare(onProgress: ((Double) -> Unit)?) = Unit
        override suspend fun generate(prompt: String, system: String?, temperature: Double, maxTokens: Int) =
            "local".also { prompts += prompt to system }
        override fun close() = Unit
    }

    @Test fun manaLlmPrefersTheReadyDeviceThenAConfiguredKeyElseIsUnavailable() = TestHttp().use { server ->
        server.json(body = """{"choices":[{"message":{"content":"cloud"}}]}""")
        val local = FakeLocal(ready = true)
        var settingsRead = 0
        var settings: ByokSettings? = ByokSettings("k", baseUrl = server.url)
        // The lambda counts its reads, so the test can prove when the settings were never
        // consulted.
        val llm = ManaLlm(local, ByokChat(server.http)) { settingsRead++; settings }
        val onDevice = runBlocking { llm.generate("sys", "user") }
        assertEquals(LlmSource.ON_DEVICE, onDevice.source)
        assertEquals(listOf("user" to "sys"), local.prompts)
        // A ready device answers without the settings being read at all.
        assertEquals(0, settingsRead)
        assertEquals(LlmSource.BYOK, runBlocking { llm.generate("sys", "user", routing = LlmRouting.BYOK_ONLY) }.source)
        // BYOK_ONLY skips the device check, so availability was asked only once, by the first
        // call.
        assertEquals(1, local.asked)
        local.ready = false
        assertEquals("cloud", runBlocking { llm.generate("sys", "user") }.text)
        // An empty key counts as unconfigured, and with no ready device the call throws
        // LlmUnavailable.
        settings = ByokSettings("")
        val none = assertThrows(LlmUnavailable::class.java) { runBlocking { llm.generate("s", "u") } }
        assertEquals("Weder On-Device-Modell noch API-Schlüssel verfügbar.", none.message)
        val reads = settingsRead
        // ON_DEVICE_ONLY resolves to NONE without reading the settings.
        assertEquals(LlmSource.NONE, runBlocking { llm.resolveSource(LlmRouting.ON_DEVICE_ONLY) })
        assertEquals(reads, settingsRead)
        // With neither a local model nor a chat client the result is NONE, and the lambda, which
        // would throw, is never called.
        assertEquals(LlmSource.NONE, runBlocking { ManaLlm(null, null) { error("not read") }.resolveSource() })
        // Only the BYOK_ONLY call and the fallback call reached the server.
        assertTrue(server.seen.size == 2)
    }
}
