package org.lorvavex.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Parses [Message.service] into a typed [ServiceInfo] using kotlinx.serialization.
 *
 * This is a total function: anything malformed, an unknown [ServiceKind.key],
 * a non-integer/absent schema version, or a `title` event missing a non-empty trimmed
 * `title` -> null. It never throws.
 *
 * Unknown JSON keys are ignored (not rejected). Only a bad kind key, a bad schema
 * version, or a missing required field for that kind yield null.
 */
object ServiceMessages {
    /** Max rendered quote length (code points) before truncation. */
    const val QUOTE_MAX = 40

    // Strict, non-lenient parser that ignores unknown keys.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    fun parse(raw: String?): ServiceInfo? {
        if (raw == null) return null
        // Fast reject for the common not-a-JSON-object-blob case.
        val trimmed = raw.trim()
        if (!trimmed.startsWith("{")) return null

        // Syntax errors become null here, and a top-level array or primitive fails the cast, so
        // parse never throws.
        val obj = runCatching { json.parseToJsonElement(trimmed) as? JsonObject }.getOrNull()
            ?: return null

        // v must be exactly the integer 1 (rejects 2, 1.5, true, "1").
        val v = obj["v"] as? JsonPrimitive ?: return null
        // The isString check is needed because intOrNull would also read the string "1" as 1.
        if (v.isString || v.intOrNull != 1) return null

        // A non-string kind is rejected even when its text matches a key, since contentOrNull
        // would return that text.
        val kindRaw = (obj["kind"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            ?: return null
        val kind = ServiceKind.entries.firstOrNull { it.key == kindRaw } ?: return null

        // `title` kind requires a non-empty (after .trim()) `title`; others
        // ignore any title field.
        if (kind == ServiceKind.Title) {
            val title = (obj["title"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                ?: return null
            val trimmedTitle = title.trim().takeIf { it.isNotEmpty() } ?: return null
            return ServiceInfo(kind, trimmedTitle)
        }
        return ServiceInfo(kind)
    }

    /**
     * Null here also covers non-service messages, not only unparseable payloads.
     */
    fun of(message: Message): ServiceInfo? =
        if (message.isService) parse(message.service) else null

    /** True for non-service messages, or service messages whose payload parses. */
    fun showable(message: Message): Boolean =
        !message.isService || parse(message.service) != null

    /**
     * Flattens whitespace and trims; null when nothing is left. Text longer than
     * [QUOTE_MAX] code points is cut at that many code points, trimmed at the end
     * and given an ellipsis.
     */
    fun pinnedQuote(text: String?): String? {
        if (text == null) return null
        val flat = text.replace(Regex("\\s+"), " ").trim()
        if (flat.isEmpty()) return null
        if (flat.codePointCount(0, flat.length) <= QUOTE_MAX) return flat
        // Cutting by code-point offset keeps a surrogate pair whole; for example, 45 code points
        // keep the first 40, lose trailing spaces and gain "…".
        val cut = flat.substring(0, flat.offsetByCodePoints(0, QUOTE_MAX))
        return cut.trimEnd() + "…"
    }
}
