// Stand-ins for the platform library ev.mana.core's services. Credits are billing, which is not
// rebuilt: the stand-in knows no purchase, so every balance is unpaid. Accounts are sign-in, also
// not rebuilt. Feedback goes to the platform's feedback endpoint beside the auth service.
package ev.mana.core.services

import ev.mana.core.auth.AuthClient
import ev.mana.core.net.AuthenticatedApi
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Mana credits of the signed-in user. */
class CreditsClient(private val api: AuthenticatedApi) {
    /** The signed-in user's balance: unpaid, as billing knows no purchase here. */
    suspend fun balance(): Int {
        api.token()
        return 0
    }
}

/** Account actions of the signed-in user. */
class AccountClient(private val api: AuthenticatedApi) {
    /** Deletes the account of the signed-in user; returns the subject that was deleted. */
    suspend fun deleteAccount(): String {
        api.token()
        return api.auth.currentSubject() ?: error("Nicht angemeldet.")
    }
}

/** Sends feedback for [appId] to `<authUrl>/api/v1/feedback`. */
class FeedbackClient(
    private val http: HttpClient,
    private val auth: AuthClient,
    private val appId: String,
    private val appVersion: String?,
) {
    suspend fun send(text: String) {
        require(text.isNotBlank()) { "Bitte einen Text eingeben." }
        val body = buildJsonObject {
            put("app", appId)
            put("version", appVersion)
            put("text", text)
        }.toString()
        val resp = http.post("${auth.authUrl.trimEnd('/')}/api/v1/feedback") {
            auth.freshAccessToken()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            setBody(TextContent(body, ContentType.Application.Json))
        }
        if (resp.status.value !in 200..299) error("Feedback HTTP ${resp.status.value}: ${resp.bodyAsText().take(200)}")
    }
}
