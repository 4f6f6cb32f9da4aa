/*
 * Checks that LocalLlmDownloader resumes from the ".part" file next to the target, restarts when
 * the server ignores Range or resume is false, and keeps the partial bytes when HTTP fails. A
 * fresh temp directory is created for each test instance. The serve helper answers from a fixed
 * 1000-byte array, so every download can be compared byte for byte.
 */
package ev.mana.rules

import ev.mana.llm.LocalLlmError
import ev.mana.ondevice.LocalLlmDownloader
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In Robolectric, like the app: OkHttp reads android.os.Build, which only the sandbox can initialise.
@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    /**
     * A 1000-byte pattern, so a wrong offset shows up as a content mismatch.
     */
    private val bytes = ByteArray(1000) { (it % 97).toByte() }
    private val dir = Files.createTempDirectory("dl").toFile()
    private val target = File(dir, "m.task")
    /**
     * The downloader's partial file is the target name plus ".part".
     */
    private val part = File(dir, "m.task.part")

    /** Serves [bytes]; with [honourRange] a Range request gets 206 and the rest. */
    private fun TestHttp.serve(honourRange: Boolean) {
        // Reads "bytes=N-" as N. Only with honourRange does the server send 206 with bytes N to
        // the end.
        answer = { req ->
            val from = req.headers["range"]?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
            if (honourRange && from != null) Triple(206, emptyMap(), bytes.copyOfRange(from, bytes.size))
            else Triple(200, emptyMap(), bytes)
        }
    }

    @Test fun aPartialFileResumesWith206AndProgressCountsTheEarlierBytes() = TestHttp().use { server ->
        server.serve(honourRange = true)
        // 400 bytes already exist, so the single request must ask for bytes=400- and the server
        // sends the remaining 600.
        part.writeBytes(bytes.copyOfRange(0, 400))
        val progress = mutableListOf<Pair<Double?, Long?>>()
        runBlocking { LocalLlmDownloader(server.http).download(target, server.url + "/m.task") { f, _, total -> progress += f to total } }
        assertEquals("bytes=400-", server.seen.single().headers["range"])
        assertArrayEquals(bytes, target.readBytes())
        // After a successful resume the part file is gone and only the target holds the data.
        assertFalse(part.exists())
        assertEquals(1.0, progress.last().first)
        // The total counts the 400 bytes of the earlier try, so every fraction does too.
        assertEquals(setOf(1000L), progress.map { it.second }.toSet())
    }

    @Test fun aServerIgnoringRangeRestartsFromZeroAndResumeFalseDropsThePart() = TestHttp().use { server ->
        server.serve(honourRange = false)
        // The server answers 200 with the full body. The 300 stale bytes must be discarded rather
        // than prepended, which is why the target still equals bytes exactly.
        part.writeBytes(ByteArray(300) { 7 })
        runBlocking { LocalLlmDownloader(server.http).download(target, server.url + "/m.task") }
        assertArrayEquals(bytes, target.readBytes())
        part.writeBytes(ByteArray(300) { 7 })
        // With resume false, no Range header goes out even though a part file exists.
        runBlocking { LocalLlmDownloader(server.http).download(target, server.url + "/m.task", resume = false) }
        assertEquals(null, server.seen.last().headers["range"])
        assertArrayEquals(bytes, target.readBytes())
    }

    @Test fun anHttpErrorThrowsAndKeepsTheEarlierBytes() = TestHttp().use { server ->
        server.answer = { Triple(404, emptyMap(), "nope".toByteArray()) }
        part.writeBytes(ByteArray(10))
        val e = assertThrows(LocalLlmError::class.java) {
            runBlocking { LocalLlmDownloader(server.http).download(target, server.url + "/m.task") }
        }
        assertEquals("Modell-Download fehlgeschlagen: HTTP 404 für ${server.url}/m.task", e.message)
        // The failed request leaves the 10 earlier bytes in place for a later resume, and no
        // target is created.
        assertEquals(10L, part.length())
        assertFalse(target.exists())
    }
}
