// Stand-in for the platform library ev.mana.eventsync's Room store: the event log kept for real in
// SQLite on the device (SQLiteOpenHelper), in the order the events were written.
package ev.mana.eventsync.room

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import ev.mana.eventsync.core.EventEnvelope
import ev.mana.eventsync.core.EventStore
import kotlinx.serialization.json.Json

class EventSyncDatabase internal constructor(context: Context, name: String) :
    SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (seq INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT NOT NULL UNIQUE, " +
                "aggregate_id TEXT NOT NULL, event_type TEXT NOT NULL, attributed_to TEXT NOT NULL, " +
                "occurred_at TEXT NOT NULL, payload TEXT NOT NULL)",
        )
        db.execSQL("CREATE INDEX events_aggregate ON events (aggregate_id, seq)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun dao(): EventDao = EventDao(this)
}

fun createEventSyncDatabase(context: Context, name: String): EventSyncDatabase =
    EventSyncDatabase(context.applicationContext, name)

class EventDao internal constructor(private val helper: SQLiteOpenHelper) {
    fun insert(e: EventEnvelope) {
        helper.writableDatabase.insertOrThrow("events", null, ContentValues().apply {
            put("event_id", e.eventId)
            put("aggregate_id", e.aggregateId)
            put("event_type", e.eventType)
            put("attributed_to", e.attributedToUserId)
            put("occurred_at", e.occurredAt)
            put("payload", e.payload.toString())
        })
    }

    fun byAggregate(aggregateId: String): List<EventEnvelope> = query("aggregate_id = ?", aggregateId)

    fun byAggregatePrefix(prefix: String): List<EventEnvelope> = query("instr(aggregate_id, ?) = 1", "$prefix:")

    fun reattribute(from: String, to: String): Int =
        helper.writableDatabase.update("events", ContentValues().apply { put("attributed_to", to) }, "attributed_to = ?", arrayOf(from))

    private fun query(where: String, arg: String): List<EventEnvelope> =
        helper.readableDatabase.query(
            "events", arrayOf("event_id", "aggregate_id", "event_type", "attributed_to", "occurred_at", "payload"),
            where, arrayOf(arg), null, null, "seq",
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(EventEnvelope(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        Json.parseToJsonElement(c.getString(5))))
                }
            }
        }
}

/** The store over the DAO; it runs on the caller's thread, which keeps the callers' dispatchers. */
class RoomEventStore(private val dao: EventDao) : EventStore {
    override suspend fun append(envelope: EventEnvelope) = dao.insert(envelope)
    override suspend fun forAggregate(aggregateId: String) = dao.byAggregate(aggregateId)
    override suspend fun forAggregatePrefix(prefix: String) = dao.byAggregatePrefix(prefix)
    override suspend fun reattribute(from: String, to: String) = dao.reattribute(from, to)
}
