/*
 * Turns loosely typed JSON into mini app models. Bad input yields null, or the entry is dropped,
 * instead of an exception. Menu buttons and keyboard cells reuse parseMiniAppRef for their nested
 * "app" object, while cards go through the lenient miniJson decoder. Each result is kept only when
 * its valid check passes.
 */
package org.lorvavex.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Conversão tolerante dos payloads JSON dos mini apps.
 * Entradas inválidas são descartadas em vez de lançar exceção.
 */
private val miniJson = Json {
    // Unknown keys are skipped, and coerceInputValues lets a null or unknown enum value for a
    // non-null field fall back to its default.
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    explicitNulls = false
}

fun parseMiniAppRef(raw: JsonElement?): MiniAppRef? {
    val o = raw as? JsonObject ?: return null
    fun s(key: String): String =
        (o[key] as? JsonPrimitive)?.contentOrNull ?: ""
    // A missing, null or non-boolean value counts as false.
    val verified = (o["verified"] as? JsonPrimitive)?.booleanOrNull == true
    val ref = MiniAppRef(
        id = s("id"),
        shortName = s("shortName"),
        name = s("name").take(64),
        domain = s("domain"),
        verified = verified
    )
    return if (ref.valid) ref else null
}

fun parseMiniAppCard(raw: JsonElement?): MiniAppCard? {
    val o = raw as? JsonObject ?: return null
    // A decoding error is swallowed here and becomes null.
    val card = runCatching { miniJson.decodeFromJsonElement(MiniAppCard.serializer(), o) }.getOrNull()
    return card?.takeIf { it.valid }
}

fun parseMiniAppMenuButton(raw: JsonElement?): MiniAppMenuButton? {
    val o = raw as? JsonObject ?: return null
    // Any type other than "web_app" rejects the button.
    if ((o["type"] as? JsonPrimitive)?.contentOrNull != "web_app") return null
    val app = parseMiniAppRef(o["app"]) ?: return null
    // The text is trimmed and cut to 64 characters. Blank text such as "  " falls back to the
    // app's name.
    val text = ((o["text"] as? JsonPrimitive)?.contentOrNull ?: "")
        .trim()
        .take(64)
        .ifEmpty { app.name }
    return MiniAppMenuButton(text = text, app = app)
}

fun parseMiniAppCells(raw: JsonElement?): List<MiniAppKeyboardCell> =
    (raw as? JsonArray).orEmpty().mapNotNull { entry ->
        val o = entry as? JsonObject ?: return@mapNotNull null
        // Row and col must be JSON integers, so 1.5 or "a" drops the cell.
        val row = (o["row"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
        val col = (o["col"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
        val app = parseMiniAppRef(o["app"]) ?: return@mapNotNull null
        if (row < 0 || col < 0) return@mapNotNull null
        MiniAppKeyboardCell(row = row, col = col, app = app)
    }

/**
 * Duplicate ids keep only their first card, and the limit of 10 is applied after that dedup.
 */
fun parseMiniAppCards(raw: JsonElement?): List<MiniAppCard> =
    (raw as? JsonArray).orEmpty()
        .mapNotNull { parseMiniAppCard(it) }
        .distinctBy { it.id }
        .take(10)
