// Stand-in for the platform library ev.mana.eventsync: the device's event log.
package ev.mana.eventsync.core

interface EventStore {
    suspend fun append(envelope: EventEnvelope)
    /** The events of one aggregate, in the order they were written. */
    suspend fun forAggregate(aggregateId: String): List<EventEnvelope>
    /** The events of every aggregate of one kind ("deck" reads "deck:…"), in the order they were written. */
    suspend fun forAggregatePrefix(prefix: String): List<EventEnvelope>
    /** Attributes the events of [from] to [to]; returns how many it rewrote. */
    suspend fun reattribute(from: String, to: String): Int
}
