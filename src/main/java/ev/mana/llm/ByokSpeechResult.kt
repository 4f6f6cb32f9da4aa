package ev.mana.llm

/** Raw synthesized audio plus its MIME type. */
data class ByokSpeechResult(val audio: ByteArray, val mimeType: String)
