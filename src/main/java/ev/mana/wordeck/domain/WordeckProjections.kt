package ev.mana.wordeck.domain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Any failure while decoding yields null instead of propagating.
 */
private inline fun <reified T> JsonElement.decodeOrNull(): T? = try {
    wordeckJson.decodeFromJsonElement<T>(this)
} catch (e: Throwable) {
    null
}
