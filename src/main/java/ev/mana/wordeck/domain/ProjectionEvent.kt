package ev.mana.wordeck.domain

import kotlinx.serialization.json.JsonElement

/** One projection event. */
data class ProjectionEvent(
    val eventType: String,
    val attributedToUserId: String,
    val occurredAt: String,
    val payload: JsonElement,
)
