/*
 * Runs a loopback HTTP server on a free port that records every request and answers through a
 * replaceable function. It pairs the server with a Ktor OkHttp client for the code under test, and
 * close stops both.
 */
package ev.mana.rules

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetAddress
import java.net.InetSocketAddress

/** One request as the test server saw it. */
data class Seen(val method: String, val uri: String, val headers: Map<String, String>, val body: String)

/** A loopback HTTP server whose answer the test sets; it records every request. */
class TestHttp : AutoCloseable {
    val seen = mutableListOf<Seen>()
    /** status, headers, body for a request. */
    var answer: (Seen) -> Triple<Int, Map<String, String>, ByteArray> = { Triple(200, emptyMap(), ByteArray(0)) }
    /**
     * Port 0 lets the system pick a free port, read back later for url.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val req = Seen(ex.requestMethod, ex.requestURI.toString(),
                ex.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }, ex.requestBody.readBytes().decodeToString())
            // The handler runs on the server's thread, not the test's, so appends to seen are
            // synchronized.
            synchronized(seen) { seen += req }
            val (status, headers, body) = answer(req)
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // -1 tells HttpServer there is no body. Otherwise the exact length is sent.
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.write(body)
            ex.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    val http = HttpClient(OkHttp)

    /**
     * Replaces answer for every later request until the next call.
     */
    fun json(status: Int = 200, body: String) { answer = { Triple(status, mapOf("Content-Type" to "application/json"), body.toByteArray()) } }

    override fun close() {
        http.close()
        server.stop(0)
    }
}
