// Stand-in for the platform library ev.mana.eventsync's payload encryption: AES-256-GCM with the
// given master key, the context bound as associated data; the wire form is a base64 string of the
// 12-byte nonce followed by the ciphertext.
package ev.mana.eventsync.crypto

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

class MasterKeyCryptoProvider(masterKey: ByteArray, private val context: String) {
    private val key = SecretKeySpec(masterKey.copyOf().also { require(it.size == 32) { "32-byte key expected" } }, "AES")
    private val random = SecureRandom()

    fun encryptPayload(payload: JsonElement): JsonElement {
        val nonce = ByteArray(12).also(random::nextBytes)
        val sealed = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(payload.toString().toByteArray())
        return JsonPrimitive(Base64.getEncoder().encodeToString(nonce + sealed))
    }

    fun decryptPayload(encrypted: JsonElement): JsonElement {
        val bytes = Base64.getDecoder().decode(encrypted.jsonPrimitive.content)
        val plain = cipher(Cipher.DECRYPT_MODE, bytes.copyOfRange(0, 12)).doFinal(bytes, 12, bytes.size - 12)
        return Json.parseToJsonElement(String(plain))
    }

    private fun cipher(mode: Int, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(128, nonce))
            updateAAD(context.toByteArray())
        }
}
