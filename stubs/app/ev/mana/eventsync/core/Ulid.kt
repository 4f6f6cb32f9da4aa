// Stand-in for the platform library ev.mana.eventsync: ULIDs, 48 bits of milliseconds then 80
// random bits in Crockford base32, so ids sort by creation time; within one millisecond the random
// part counts up.
package ev.mana.eventsync.core

import java.math.BigInteger
import java.security.SecureRandom

object Ulid {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private val random = SecureRandom()
    private var lastTime = -1L
    private var lastRandom = BigInteger.ZERO

    @Synchronized
    fun generate(): String {
        val now = System.currentTimeMillis()
        lastRandom = if (now == lastTime) lastRandom.inc() else BigInteger(80, random)
        lastTime = now
        return encode(BigInteger.valueOf(now), 10) + encode(lastRandom, 16)
    }

    private fun encode(value: BigInteger, chars: Int): String {
        val out = CharArray(chars)
        var v = value
        for (i in chars - 1 downTo 0) {
            out[i] = ALPHABET[v.and(BigInteger.valueOf(31)).toInt()]
            v = v.shiftRight(5)
        }
        return String(out)
    }
}
