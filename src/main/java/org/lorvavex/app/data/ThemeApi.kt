package org.lorvavex.app.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Sets or clears ([theme] = null) the chat's theme and returns the theme
 * reported back by the server.
 */
suspend fun Api.setChatTheme(chatId: String, theme: String?): String? {
    // A null theme is sent as an explicit JSON null, not an omitted key, to clear it.
    val body = buildJsonObject { put("theme", theme?.let { JsonPrimitive(it) } ?: JsonNull) }
    val raw = raw("PUT", "/chats/$chatId/theme", body.toString())
    return codec.decodeFromString(ChatThemeResult.serializer(), raw).theme
}
