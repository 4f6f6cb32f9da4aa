// Stand-in servers on this machine, in one in-process HTTP server on a free loopback port: the
// marketplace API (/api/v1/marketplace/…, in memory), the feedback endpoint (/api/v1/feedback),
// the on-device model's download host (…/*.task, with Range) and an OpenAI-compatible BYOK
// provider (/v1/chat/completions). start() points the app's server URLs here through the system
// property wordeck.server; the BYOK base URL is "<url>/v1", saved in the AI screen.
package ev.mana.standin

import com.google.mediapipe.tasks.genai.llminference.standInReply
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object StandInServer {
    /** The one key the BYOK stand-in accepts; any other gets HTTP 401. */
    const val BYOK_KEY = "sk-stand-in"

    /** The model file it serves: 300 kB of a repeating pattern. */
    val modelBytes = ByteArray(300_000) { (it % 251).toByte() }

    /** The feedback texts received, in order. */
    val feedback = CopyOnWriteArrayList<String>()

    val marketplace = Marketplace()

    /** How many model downloads asked for a Range. */
    @Volatile var rangeRequests = 0

    private var server: HttpServer? = null

    /** Starts the server once and sets wordeck.server to its URL, which it returns. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
            createContext("/") { ex -> runCatching { route(ex) }.onFailure { ex.reply(500, it.toString()) }; ex.close() }
            start()
            server = this
        }
        return "http://127.0.0.1:${running.address.port}".also { System.setProperty("wordeck.server", it) }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path.startsWith("/api/v1/marketplace/") -> marketplace.handle(ex, path.removePrefix("/api/v1/marketplace"))
            path == "/api/v1/feedback" -> {
                val text = Json.parseToJsonElement(ex.body()).jsonObject["text"]?.jsonPrimitive?.content.orEmpty()
                if (text.isBlank()) ex.reply(400, """{"error":"empty"}""") else { feedback += text; ex.reply(201, "{}") }
            }
            path.endsWith(".task") -> model(ex)
            path == "/v1/chat/completions" -> chat(ex)
            else -> ex.reply(404, """{"error":"not_found"}""")
        }
    }

    private fun model(ex: HttpExchange) {
        val from = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d+)-""").find(it)?.groupValues?.get(1)?.toInt() }
        if (from != null) rangeRequests++
        val start = from?.coerceAtMost(modelBytes.size) ?: 0
        if (from != null) ex.responseHeaders.add("Content-Range", "bytes $start-${modelBytes.size - 1}/${modelBytes.size}")
        ex.sendResponseHeaders(if (from != null) 206 else 200, (modelBytes.size - start).toLong())
        ex.responseBody.write(modelBytes, start, modelBytes.size - start)
    }

    private fun chat(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $BYOK_KEY") {
            return ex.reply(401, """{"error":{"message":"Incorrect API key provided."}}""")
        }
        val messages = Json.parseToJsonElement(ex.body()).jsonObject["messages"]!!.jsonArray
        val prompt = messages.joinToString("\n\n") { it.jsonObject["content"]!!.jsonPrimitive.content }
        ex.reply(200, buildJsonObject {
            putJsonArray("choices") {
                add(buildJsonObject {
                    putJsonObject("message") { put("role", "assistant"); put("content", standInReply(prompt)) }
                })
            }
        }.toString())
    }
}

internal fun HttpExchange.body(): String = requestBody.readBytes().decodeToString()

internal fun HttpExchange.reply(status: Int, json: String) {
    val bytes = json.toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
    if (status != 204) responseBody.write(bytes)
}

internal fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.takeIf { it.isString }?.content
