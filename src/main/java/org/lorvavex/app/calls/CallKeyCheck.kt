package org.lorvavex.app.calls

import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Emoji key check between two call devices: commitment and transcript math,
 * the emoji table and the `kc` JSON fields carried in the session
 * descriptions.
 */
object CallKeyCheck {
    /**
     * Written as "v" in both kc objects; kcField rejects any other value, so raising this makes
     * older frames unreadable.
     */
    const val VERSION = 1

    /** Offer commitment stage. */
    const val LABEL_COMMIT = "lorvavex/call-keycheck/v1/commit"
    /** SAS derivation stage. */
    const val LABEL_SAS = "lorvavex/call-keycheck/v1/sas"
    /** The emoji table, in order. Never reorder (`TABLE_SHA256` pins it). */
    val TABLE = intArrayOf(
        128000, 128001, 128004, 128005, 128006, 128007, 128008, 128009, 128010, 128011,
        128012, 128013, 128014, 128015, 128016, 128017, 128018, 128019, 128021, 128023,
        128024, 128025, 128026, 128027, 128028, 128029, 128030, 128031, 128034, 128036,
        128038, 128039, 128040, 128042, 128044, 128056, 128057, 128058, 128059, 128060,
        128062, 129408, 129409, 129410, 129412, 129413, 129414, 129415, 129416, 129417,
        129418, 129419, 129420, 129422, 129423, 129424, 129425, 127792, 127793, 127794,
        127795, 127796, 127797, 127799, 127800, 127801, 127802, 127803, 127805, 127806,
        127808, 127809, 127812, 127813, 127814, 127815, 127816, 127817, 127818, 127819,
        127820, 127821, 127822, 127824, 127825, 127826, 127827, 129361, 129362, 129365,
        129372, 129373, 127828, 127829, 127831, 127837, 127838, 127839, 127843, 127846,
        127849, 127850, 127851, 127852, 127853, 127855, 127859, 127861, 9749, 127868,
        127789, 127790, 127871, 129472, 129360, 129374, 127874, 127872, 127873, 127875,
        127878, 127880, 127881, 127890, 127904, 127905, 127906, 127907, 127908, 127909,
        127911, 127912, 127913, 127914, 127915, 127917, 127918, 127919, 127921, 127922,
        127923, 127925, 127927, 127928, 127929, 127930, 127931, 129345, 127934, 127935,
        127936, 9917, 127954, 129354, 127941, 127937, 128681, 127968, 127984, 9970,
        9978, 128507, 128508, 128081, 128083, 128084, 128085, 128086, 128087, 128088,
        128091, 128092, 128094, 128095, 128096, 128098, 128141, 128142, 127746, 128123,
        128125, 129302, 128161, 128167, 128187, 128188, 128190, 128193, 128197, 128200,
        128204, 128206, 128207, 128213, 128220, 128225, 128227, 128230, 128235, 128240,
        128247, 128250, 128251, 128252, 128267, 128269, 128273, 128276, 128278, 128293,
        128294, 128296, 128297, 128300, 128301, 128302, 9200, 8987, 8986, 9875,
        9889, 11088, 9924, 127744, 127752, 127755, 127754, 127769, 127757, 127774,
        128640, 128641, 128642, 128647, 128650, 128652, 128657, 128658, 128661, 128663,
        128666, 128668, 128674, 128676, 9973, 128758, 128678, 128682, 128690, 128756,
        128757, 128722, 128703, 128705, 128747, 9981)

    // 32 random bytes per nonce.
    private val rng = SecureRandom()
    fun nonce(): ByteArray = ByteArray(32).also { rng.nextBytes(it) }
    /**
     * The zero byte separates the label from the nonce. The same nA always gives the same 32-byte
     * commitment, so it can be rechecked once nA is known.
     */
    fun commit(nA: ByteArray): ByteArray = sha256(LABEL_COMMIT.toByteArray(Charsets.UTF_8), byteArrayOf(0), nA)
    /**
     * MessageDigest.isEqual takes time that does not depend on where the bytes differ. A c of a
     * different length gives false.
     */
    fun verify(nA: ByteArray, c: ByteArray): Boolean = MessageDigest.isEqual(commit(nA), c)

    // SAS transcript: label, 0, caller and callee fingerprints, both nonces;
    // both devices see the same inputs = the same 4 emoji.
    // 4 SAS indices from the transcript digest's first 4 bytes; each index
    // is < 256, one per table entry.
    fun indices(fpCaller: ByteArray, fpCallee: ByteArray, nA: ByteArray, nB: ByteArray): IntArray {
        // Argument order is part of the hash. Swapping caller and callee changes the emoji, so
        // both devices must pass the roles in the same order.
        val s = sha256(LABEL_SAS.toByteArray(Charsets.UTF_8), byteArrayOf(0), fpCaller, fpCallee, nA, nB)
        // Masking turns a signed byte into 0..255, so every index is inside TABLE. For example,
        // byte -1 becomes 255.
        return IntArray(4) { s[it].toInt() and 0xFF }
    }

    fun emoji(fpCaller: ByteArray, fpCallee: ByteArray, nA: ByteArray, nB: ByteArray): List<String> =
        indices(fpCaller, fpCallee, nA, nB).map { String(Character.toChars(TABLE[it])) }

    // Hash over the concatenated UTF-8 emoji of the table.
    const val TABLE_SHA256 = "e7233b5e48acb94799cddc5f48d44fd68af44b2fe127a49029f2fc633079e7e9"

    /**
     * Compare this with TABLE_SHA256 to catch any edit or reorder of TABLE.
     */
    fun tableSha256(): String =
        hex(sha256(TABLE.joinToString("") { String(Character.toChars(it)) }.toByteArray(Charsets.UTF_8)))

    // Parses `a=fingerprint:sha-256 AA:BB:…` lines into 32 bytes. Every
    // sha-256 fingerprint line must be well formed and all of them must
    // agree; otherwise null. Null is treated as unknown/mismatch.
    fun fingerprint(sdp: String?): ByteArray? {
        if (sdp == null) return null
        var out: String? = null
        sdp.split('\n').forEach { rawLine ->
            val line = rawLine.trim()
            // Splitting on '\n' and then trimming also removes the '\r' of CRLF line endings.
            if (!line.startsWith("a=fingerprint:", ignoreCase = true)) return@forEach
            val rest = line.substring("a=fingerprint:".length).trim()
            val sp = rest.indexOf(' ')
            if (sp < 0) return@forEach
            // Only sha-256 participates; lines with other hashes are skipped.
            if (!rest.substring(0, sp).equals("sha-256", ignoreCase = true)) return@forEach
            val hexStr = rest.substring(sp + 1).trim()
                .replace(":", "").lowercase(java.util.Locale.ROOT)
            // A malformed sha-256 line rejects the whole description instead of being skipped.
            if (!HEX64.matches(hexStr)) return null
            // Two sha-256 lines must agree.
            if (out != null && out != hexStr) return null
            out = hexStr
        }
        // Null when there is no sha-256 line at all.
        return out?.let(::unhex)
    }

    // `kc` JSON: the offer carries the commitment `c`, the answer the
    // revealed nonce `n`, both with the version `v`.
    fun offerKc(c: ByteArray): JsonObject =
        JsonObject(mapOf("v" to JsonPrimitive(VERSION), "c" to JsonPrimitive(hex(c))))

    fun answerKc(nB: ByteArray): JsonObject =
        JsonObject(mapOf("v" to JsonPrimitive(VERSION), "n" to JsonPrimitive(hex(nB))))

    /**
     * Attach [kc] to a serialized session description object. Unparseable
     * input passes through unchanged.
     */
    fun withKc(descriptionJson: String, kc: JsonObject): String {
        // Input that is valid JSON but not an object also comes back unchanged, because jsonObject
        // throws.
        val obj = runCatching { json.parseToJsonElement(descriptionJson).jsonObject }.getOrNull()
            ?: return descriptionJson
        // Any existing "kc" entry is replaced, not merged.
        return JsonObject(obj + ("kc" to kc)).toString()
    }

    // Typed kc accessors; null when absent, malformed or of another version.
    fun commitmentFrom(offerJson: String?): ByteArray? = kcField(offerJson, "c")
    fun answerNonceFrom(answerJson: String?): ByteArray? = kcField(answerJson, "n")

    /** 64 lowercase hex -> 32 bytes; malformed/foreign-length input -> null. */
    fun parseHex64(value: String?): ByteArray? {
        // Only lowercase hex passes; "AB…" is rejected here.
        if (value == null || !HEX64.matches(value)) return null
        return unhex(value)
    }

    private fun kcField(descriptionJson: String?, field: String): ByteArray? {
        val obj = descriptionJson?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() } ?: return null
        val kc = obj["kc"] as? JsonObject ?: return null
        // Version gate before any field use: a frame of another version
        // is not parsed as v1 bytes. Missing "v" also fails closed.
        val version = intValue(kc, "v") ?: return null
        if (version != VERSION) return null
        return parseHex64(stringValue(kc, field))
    }

    private fun intValue(obj: JsonObject, key: String): Int? = (obj[key] as? JsonPrimitive)?.intOrNull
    private fun stringValue(obj: JsonObject, key: String): String? {
        val v = obj[key] as? JsonPrimitive ?: return null
        // Only JSON strings are accepted; a number or boolean in the field gives null.
        return if (v.isString) v.content else null
    }

    fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            // High nibble first, so byte 0x0A becomes "0a".
            sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0x0F])
        }
        return sb.toString()
    }

    fun unhex(value: String): ByteArray? {
        // Odd length gives null. A pair that toInt(16) cannot parse throws, and that is caught as
        // null.
        if (value.length % 2 != 0) return null
        return runCatching {
            ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }.getOrNull()
    }

    private fun sha256(vararg parts: ByteArray): ByteArray {
        // A new digest per call, so concurrent callers share no state.
        val md = java.security.MessageDigest.getInstance("SHA-256")
        parts.forEach { md.update(it) }
        return md.digest()
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    const val REPLY_MS = 10_000L
}
