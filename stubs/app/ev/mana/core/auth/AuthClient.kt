// Stand-in for the platform library ev.mana.core: sign-in with no server. A filled e-mail and
// password sign in; the token is an unsigned JWT whose subject is derived from the e-mail.
package ev.mana.core.auth

import io.ktor.client.HttpClient
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AuthClient(
    private val http: HttpClient,
    val authUrl: String,
    private val tokenStore: TokenStore,
) {
    private val _status = MutableStateFlow<AuthStatus>(AuthStatus.SignedOut)
    val status: StateFlow<AuthStatus> = _status.asStateFlow()

    /** Restores a stored sign-in. */
    suspend fun bootstrap() {
        val token = tokenStore.load() ?: return
        _status.value = AuthStatus.SignedIn(Jwt.claim(token, "email").orEmpty())
    }

    suspend fun signIn(email: String, password: String): AuthStatus {
        val result = if (email.isBlank() || password.isBlank()) {
            AuthStatus.Failed(IllegalArgumentException("E-Mail und Passwort angeben."))
        } else {
            tokenStore.save(token(email.trim()))
            AuthStatus.SignedIn(email.trim())
        }
        _status.value = result
        return result
    }

    /** [forgetDataKey]: the stand-in keeps no data key, so both forms only drop the token. */
    suspend fun signOut(forgetDataKey: Boolean) {
        tokenStore.save(null)
        _status.value = AuthStatus.SignedOut
    }

    fun currentSubject(): String? = tokenStore.load()?.let(Jwt::subject)

    suspend fun freshAccessToken(): String? = tokenStore.load()

    private fun token(email: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val sub = MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        val claims = buildJsonObject { put("sub", "user-$sub"); put("email", email) }.toString()
        return "${enc.encodeToString("""{"alg":"none"}""".toByteArray())}.${enc.encodeToString(claims.toByteArray())}."
    }
}
