package ev.mana.wordeck.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/** The JSON of the event payloads and field maps; keys it does not know are skipped. */
val wordeckJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Any failure while decoding yields null instead of propagating.
 */
private inline fun <reified T> JsonElement.decodeOrNull(): T? = try {
    wordeckJson.decodeFromJsonElement<T>(this)
} catch (e: Throwable) {
    null
}
