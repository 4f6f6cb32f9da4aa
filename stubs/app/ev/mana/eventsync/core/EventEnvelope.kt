// Stand-in for the platform library ev.mana.eventsync: one event as it is stored and synced.
package ev.mana.eventsync.core

import kotlinx.serialization.json.JsonElement

data class EventEnvelope(
    val eventId: String,
    val aggregateId: String,
    val eventType: String,
    val attributedToUserId: String,
    /** ISO-8601 instant. */
    val occurredAt: String,
    val payload: JsonElement,
)
