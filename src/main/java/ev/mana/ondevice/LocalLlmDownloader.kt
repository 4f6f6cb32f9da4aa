package ev.mana.ondevice

import android.content.Context
import ev.mana.llm.LocalLlmError
import ev.mana.llm.LocalLlmModel
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt ein Modell mit Fortschritt herunter. Liegt das Modell schon da (und ist nicht leer),
 * meldet [ensureModel] direkt den Fortschritt "fertig" und lädt nichts herunter.
 *
 * Schreibt in eine `.part`-Datei und benennt erst nach erfolgreichem Download um —
 * so bleibt ein halb fertiges Modell unsichtbar.
 * Der Request nutzt den übergebenen [HttpClient] und hängt die mitgereichten
 * Zusatz-Header an.
 */
class LocalLlmDownloader(private val http: HttpClient) {

  /**
   * Lädt eine Datei herunter, per **HTTP-Range-Resume** — abgebrochene Downloads setzen
   * beim nächsten Versuch dort fort, wo sie aufgehört haben. Ignoriert der Server den
   * `Range`-Header, wird von vorn geladen.
   */
  suspend fun download(
    target: File,
    url: String,
    headers: Map<String, String> = emptyMap(),
    resume: Boolean = true,
    onProgress: (Double?, Long, Long?) -> Unit = { _, _, _ -> },
  ): File = withContext(Dispatchers.IO) {
    target.parentFile?.mkdirs()
    // Bewusst immer `.part` statt `target`: `target` darf erst *nach* dem Umbenennen unten
    // existieren — sonst würde ein halb fertiges Modell als "fertig" erkannt. `resume=false`
    // heißt: ein *vorhandenes* `.part` wird verworfen, nicht weiterverwendet.
    val part = File(target.parentFile, "${target.name}.part")
    if (!resume && part.exists()) part.delete()
    val existing = if (part.exists()) part.length() else 0L

    http.prepareGet(url) {
      headers.forEach { (k, v) -> header(k, v) }
      if (existing > 0) header(HttpHeaders.Range, "bytes=$existing-")
    }.execute { response ->
      if (!response.status.isSuccess()) {
        // Thrown before the `.part` file is touched, so a failed request keeps earlier bytes for
        // the next resume.
        throw LocalLlmError("Modell-Download fehlgeschlagen: HTTP ${response.status.value} für $url")
      }
      // 206 = Server kennt Range und hat weitergemacht; 200 = frisches Ganzes (Fortschritt neu zählen).
      val resuming = response.status.value == 206 && existing > 0
      if (!resuming && existing > 0) {
        // Server ignoriert den Range-Header (`200` statt `206`) — weitermachen würde die schon
        // geladenen Bytes vor die komplette Datei schreiben und sie kaputtmachen.
        // Also ab 0, und genau das muss `startedAt` unten auch widerspiegeln, sonst stimmt der
        // Fortschritt nicht.
        part.delete()
      }
      val startedAt = if (resuming) existing else 0L
      // contentLength() ist hier nur die Größe **dieses** Teilstücks, nicht die der ganzen Datei —
      // beim Resumen also plus die Bytes, die wir schon von einem vorherigen Versuch haben
      // (sonst stimmt der Fortschritt-Prozentwert nicht).
      val total = response.contentLength()?.let { it + startedAt }

      // Without resume the stream truncates, so a fresh 200 body never lands behind stale bytes.
      FileOutputStream(part, /* append = */ resuming).use { out ->
        val input = response.bodyAsChannel().toInputStream()
        val buffer = ByteArray(256 * 1024)
        // Example: 40 MB already in `.part`, 206 with Content-Length 60 MB gives total 100 MB, so
        // progress starts at 0.4.
        var written = startedAt
        var chunk: Int
        // Only -1 ends the loop; a zero-byte read just repeats it.
        while (input.read(buffer).also { chunk = it } >= 0) {
          out.write(buffer, 0, chunk)
          written += chunk
          onProgress(
            if (total != null && total > 0) written.toDouble() / total else null,
            written,
            total,
          )
        }
        out.flush()
      }
    }
    // The old target is removed first, since `renameTo` may refuse to replace an existing file.
    if (target.exists()) target.delete()
    // If the rename fails, the data is copied and the `.part` is removed, so no leftover is
    // resumed later.
    if (!part.renameTo(target)) {
      part.copyTo(target, overwrite = true); part.delete()
    }
    // This final call reports the real file size even when no Content-Length was sent.
    onProgress(1.0, target.length(), target.length())
    target
  }

  /**
   * Stellt sicher, dass [model] lokal verfügbar ist. Lädt **mit Resume** von [url]
   * herunter (mit den mitgereichten [headers]), falls die Datei noch nicht existiert
   * oder leer ist, und liefert den Pfad der fertigen Modelldatei — die Teil-Download-Behandlung
   * (`.part`-Datei und Umbenennung) ist in [download] gebündelt und wird hier genutzt
   * statt dupliziert.
   */
  suspend fun ensureModel(
    context: Context,
    model: LocalLlmModel,
    url: String,
    headers: Map<String, String> = emptyMap(),
    onProgress: (Double?, Long, Long?) -> Unit = { _, _, _ -> },
  ): File {
    val file = MediaPipeLocalLlmFactory.modelFile(context, model)
    // A zero-length file counts as missing and is downloaded again.
    if (file.exists() && file.length() > 0) {
      onProgress(1.0, file.length(), file.length())
      return file
    }
    return download(file, url, headers, resume = true, onProgress = onProgress)
  }
}
