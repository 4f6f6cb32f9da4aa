// Stand-in for the platform library ev.mana.core: the shared HTTP client and its authenticated wrapper.
package ev.mana.core.net

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

/** The one HTTP client of an app; callers send and read JSON by hand. */
fun manaHttpClient(engine: HttpClientEngine): HttpClient = HttpClient(engine) { expectSuccess = false }

/** The HTTP client together with the signed-in user's token. */
class AuthenticatedApi(val http: HttpClient, val auth: AuthClient) {
    /** The bearer token, or an error when nobody is signed in. */
    suspend fun token(): String = auth.freshAccessToken() ?: error("Nicht angemeldet.")
}
