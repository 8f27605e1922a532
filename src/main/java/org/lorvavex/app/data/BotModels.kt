/*
 * Turns bot reply markup JSON into one `BotMarkup` variant, or null. `parseBotMarkup` accepts an
 * object or a JSON string, checks the version, then tries inline buttons, keyboard, keyboard
 * removal and forced reply, in that order. Helpers enforce the button, row and label caps. Any
 * exception is swallowed into null. `botButtonUrlHost` separately gives a display host for https
 * button links.
 */
package org.lorvavex.app.data

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// ══════════════════════════════════════════════════════════════════════
// Bot reply markup. Decoding is defensive (ignoreUnknownKeys, defaults);
// `markup` may arrive as an object OR a JSON string; anything that is not
// recognized yields null.
// ══════════════════════════════════════════════════════════════════════

/** Account types. */
const val ACCOUNT_BOT = "bot"
const val ACCOUNT_SERVICE = "service"

/** Limits for bot buttons. */
const val BOT_MAX_BUTTONS = 100 // total inline-button cap per message
const val BOT_MAX_IN_ROW = 8    // max buttons per row
const val BOT_MAX_LABEL = 64    // button label length

/** Parses a versioned markup envelope; null when absent, unsupported or malformed. */
fun parseBotMarkup(raw: JsonElement?): BotMarkup? = runCatching {
    // A string primitive is parsed again as JSON. Numbers, booleans, arrays and strings that do
    // not hold an object all yield null.
    val obj: JsonObject = when (raw) {
        null -> return@runCatching null
        is JsonObject -> raw
        is JsonPrimitive -> if (raw.isString) {
            markupJson.parseToJsonElement(raw.content) as? JsonObject ?: return@runCatching null
        } else return@runCatching null
        else -> return@runCatching null
    }
    // A missing or non-integer `v` counts as version 1. For example `"v":2` gives null, while
    // `"v":0` is accepted.
    val version = (obj["v"] as? JsonPrimitive)?.intOrNull ?: 1
    // Once an `inline` array exists, its result is returned even when null, so `keyboard` and the
    // flags below are never consulted.
    if (version > 1) return@runCatching null // unknown future version
    (obj["inline"] as? JsonArray)?.let { return@runCatching parseInline(it) }
    (obj["keyboard"] as? JsonObject)?.let { kb ->
        val rows = (kb["rows"] as? JsonArray)?.mapNotNull { row ->
            (row as? JsonArray)?.mapNotNull(::labelOf)?.take(BOT_MAX_IN_ROW)?.takeIf { it.isNotEmpty() }
        }.orEmpty()
        // An empty or unusable `keyboard` object returns null here rather than falling through to
        // `removeKeyboard`.
        if (rows.isEmpty()) return@runCatching null
        return@runCatching BotMarkup.Keyboard(
            BotKeyboard(
                rows = rows,
                resize = bool(kb, "resize"),
                oneTime = bool(kb, "oneTime"),
                persistent = bool(kb, "persistent"),
                placeholder = (kb["placeholder"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
                apps = kb["apps"],
            )
        )
    }
    // When both flags are true, keyboard removal wins over `forceReply`.
    if (bool(obj, "removeKeyboard")) return@runCatching BotMarkup.RemoveKeyboard
    if (bool(obj, "forceReply")) {
        return@runCatching BotMarkup.ForceReply(
            (obj["placeholder"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        )
    }
    null
}.getOrNull()

private fun parseInline(rows: JsonArray): BotMarkup.Inline? {
    // `count` spans all rows while `inRow` resets per row. With 20 rows of 8 valid buttons, 12
    // rows fill 96 slots, row 13 gets 4, and the rest end empty and are dropped.
    var count = 0
    val parsed = rows.mapNotNull { row ->
        val items = (row as? JsonArray) ?: return@mapNotNull null
        var inRow = 0
        items.mapNotNull { el ->
            if (count >= BOT_MAX_BUTTONS || inRow >= BOT_MAX_IN_ROW) return@mapNotNull null
            val b = el as? JsonObject ?: return@mapNotNull null
            val id = (b["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // Labels are cut to 64 characters but may be empty, unlike keyboard labels.
            val text = (b["text"] as? JsonPrimitive)?.contentOrNull?.take(BOT_MAX_LABEL)
                ?: return@mapNotNull null
            count++
            inRow++
            BotButton(
                id = id,
                text = text,
                kind = (b["kind"] as? JsonPrimitive)?.contentOrNull ?: "",
                url = (b["url"] as? JsonPrimitive)?.contentOrNull,
                copy = (b["copy"] as? JsonPrimitive)?.contentOrNull,
                app = parseMiniAppRef(b["app"]),
            )
        }.take(BOT_MAX_IN_ROW).takeIf { it.isNotEmpty() }
    }
    return if (parsed.isEmpty()) null else BotMarkup.Inline(parsed)
}

private val markupJson = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * Primitive cells use their text content, so numbers become labels. Labels are truncated before
 * the blank check.
 */
private fun labelOf(cell: JsonElement): String? = when (cell) {
    is JsonPrimitive -> cell.contentOrNull
    is JsonObject -> (cell["text"] as? JsonPrimitive)?.contentOrNull
    else -> null
}?.take(BOT_MAX_LABEL)
    ?.takeIf { it.isNotBlank() }

/**
 * A missing or non-boolean value reads as false.
 */
private fun bool(obj: JsonObject, key: String): Boolean =
    (obj[key] as? JsonPrimitive)?.booleanOrNull == true

/** Returns the host of an https URL for display, or null when the URL is
 *  missing, malformed, not https, or has no host. */
fun botButtonUrlHost(url: String?): String? {
    // Malformed syntax throws in `URI` and becomes null. Relative URLs have no scheme and fail the
    // https check.
    val parsed = runCatching { URI(url ?: return null) }.getOrNull() ?: return null
    if (!parsed.scheme.equals("https", ignoreCase = true)) return null
    return parsed.host?.takeIf { it.isNotBlank() }
}
