package ev.mana.wordeck.android

import ev.mana.core.auth.Jwt
import ev.mana.eventsync.crypto.MasterKeyCryptoProvider
import ev.mana.wordeck.domain.FSRS
import ev.mana.wordeck.domain.FSRSCard
import ev.mana.wordeck.domain.FSRSRating
import java.util.Base64
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Proves the shared KMP libs reach the Android binary and behave: the FSRS
 * engine grades a card, and event-sync crypto round-trips.
 */
fun runSharedLibSelfTest(): SelfTestReport {
    // FSRS: a GOOD first review should yield exactly one repetition.
    val now = Clock.System.now()
    // One GOOD grade on an empty card; allOk later expects reps == 1.
    val card = FSRS().grade(FSRSCard.empty(now), FSRSRating.GOOD, now)

    // Event-sync crypto: master-key round-trip on-device.
    val crypto = MasterKeyCryptoProvider(ByteArray(32) { it.toByte() }, "selftest")
    val payload = buildJsonObject { put("a", 1) }
    val encrypted = crypto.encryptPayload(payload)
    // Checked by JSON equality, so decryption must rebuild the same object.
    val roundTripOk = crypto.decryptPayload(encrypted) == payload
    // Only a string wire form gets a 28-character preview; any other shape shows just "…".
    val encryptedPreview = (encrypted as? JsonPrimitive)?.content?.take(28).orEmpty() + "…"

    // JWT: decode a payload and read its subject.
    val enc = Base64.getUrlEncoder().withoutPadding()
    // Base64url without padding, as JWT segments use; only this middle segment holds content.
    val claims = enc.encodeToString(
        """{"sub":"demo-user","tier":"beta","exp":4102444800}""".toByteArray(),
    )
    val token = "h.$claims.sig"
    val sub = Jwt.subject(token)

    // Stability and scheduled days are shown but not part of allOk.
    return SelfTestReport(
        lines = listOf(
            "FSRS state" to card.state.wireName,
            "FSRS stability" to "${card.stability}",
            "FSRS scheduled" to "${card.scheduledDays} Tag(e)",
            "Crypto" to if (roundTripOk) "✓ ok" else "✗ FEHLER",
            "Crypto wire" to encryptedPreview,
            "JWT sub" to (sub ?: "—"),
        ),
        allOk = roundTripOk && sub == "demo-user" && card.reps == 1,
    )
}
