/*
 * Turns stored JSON strings into custom themes, photo wallpapers and custom backgrounds and back,
 * using one shared Json configuration. Decoding never throws: malformed input or a value failing
 * its isValid check yields an empty list or null.
 */
package org.lorvavex.app.design

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

/** Tolerant JSON<->theme codec. */
object ThemeCodec {
    /**
     * Unknown keys are skipped instead of failing, and default field values are written out when
     * encoding.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /** Pretty-printed variant of [json]. */
    val pretty: Json = Json(json) { prettyPrint = true }

    fun themes(raw: String?): List<CustomTheme> {
        if (raw.isNullOrBlank()) return emptyList()
        // A non-array or unparseable string gives an empty list, not an exception.
        val array = runCatching { json.parseToJsonElement(raw) as? JsonArray }.getOrNull() ?: return emptyList()
        // Entries decode one by one, so a bad entry drops only itself; the first valid entry per
        // id wins, and the result is capped at 12.
        return array
            .mapNotNull { runCatching { json.decodeFromJsonElement(CustomTheme.serializer(), it) }.getOrNull() }
            .filter { it.isValid }
            .distinctBy { it.id }
            .take(12)
    }

    fun encodeThemes(list: List<CustomTheme>): String = json.encodeToString(ListSerializer(CustomTheme.serializer()), list)

    fun wallpaper(raw: String?): PhotoWallpaper? {
        if (raw == null) return null
        return runCatching { json.decodeFromString(PhotoWallpaper.serializer(), raw) }.getOrNull()?.takeIf { it.isValid }
    }

    fun encodeWallpaper(value: PhotoWallpaper): String = json.encodeToString(PhotoWallpaper.serializer(), value)

    fun background(raw: String?): CustomBackground? {
        if (raw == null) return null
        return runCatching { json.decodeFromString(CustomBackground.serializer(), raw) }.getOrNull()?.takeIf { it.isValid }
    }

    fun encodeBackground(value: CustomBackground): String = json.encodeToString(CustomBackground.serializer(), value)
}
