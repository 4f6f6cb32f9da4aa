// Stand-in for the platform library ev.mana.core: reads the claims of a JWT (no signature check).
package ev.mana.core.auth

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Jwt {
    /** The `sub` claim of [token]'s payload segment, or null when the token is not a readable JWT. */
    fun subject(token: String): String? = claim(token, "sub")

    internal fun claim(token: String, name: String): String? = runCatching {
        val payload = String(Base64.getUrlDecoder().decode(token.split('.')[1]))
        Json.parseToJsonElement(payload).jsonObject[name]?.jsonPrimitive?.content
    }.getOrNull()
}
