@file:JvmName("MediaAccessKt")

package org.lorvavex.app.data

import java.net.URLDecoder
import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private val SCHEME = Regex("""^([a-z][a-z0-9+.-]*):""", RegexOption.IGNORE_CASE)

private val PASS_THROUGH = setOf("http", "https", "data", "file", "content")

fun tokenAllowedFor(url: HttpUrl, serverUrl: String): Boolean {
    val server = serverUrl.toHttpUrlOrNull() ?: return false
    if (url.scheme != server.scheme || !url.host.equals(server.host, ignoreCase = true) || url.port != server.port) {
        return false
    }
    // Only paths under the server's /uploads/ qualify.
    val prefix = server.encodedPath.trimEnd('/') + "/uploads/"
    return url.encodedPath.startsWith(prefix)
}

fun shownMediaType(type: String, url: String): String {
    val normalized = type.trim().lowercase()
    if (normalized.contains("gif")) return "gif"
    if (normalized != "image" && !normalized.startsWith("image/")) return type
    return if (isGifUrl(url)) "gif" else "image"
}

fun MediaItem.shown(): MediaItem {
    val shownType = shownMediaType(type, url)
    return if (shownType == type) this else copy(type = shownType)
}

fun isGifUrl(url: String?): Boolean = url
    ?.substringBefore('#') // drop the fragment first
    ?.substringBefore('?') // query after extension -> still GIF
    ?.trim()
    ?.lowercase()
    ?.endsWith(".gif") == true

fun resolveMediaUrl(path: String?, serverUrl: String): String? {
    val value = path?.trim().orEmpty()
    if (value.isEmpty()) return null

    // A value with a URL scheme is returned as-is only for allowed schemes;
    // any other scheme resolves to null. Scheme-relative (//host/x) matches no
    // scheme here and falls through to origin joining below.
    SCHEME.find(value)?.groupValues?.get(1)?.lowercase()?.let { scheme ->
        return if (scheme in PASS_THROUGH) value else null
    }

    val base = serverUrl.trimEnd('/')
    return base + if (value.startsWith("/")) value else "/$value"
}

// Longest accepted data part, in characters; larger payloads are rejected.
private const val MAX_DATA_URI_CHARS = 1_400_000

/** Decode a `data:` URI, or null when malformed/empty/oversized. */
fun decodeDataUri(uri: String): DataUri? {
    if (!uri.regionMatches(0, "data:", 0, 5, ignoreCase = true)) return null
    val comma = uri.indexOf(',')
    if (comma < 0) return null
    val meta = uri.substring(5, comma)
    val data = uri.substring(comma + 1)
    if (data.length > MAX_DATA_URI_CHARS) return null
    // The MIME decoder skips characters outside the base64 alphabet.
    val bytes = if (meta.endsWith(";base64", ignoreCase = true)) {
        runCatching { Base64.getMimeDecoder().decode(data) }.getOrNull()
    } else {
        runCatching { URLDecoder.decode(data, "UTF-8").toByteArray() }.getOrNull()
    } ?: return null
    if (bytes.isEmpty()) return null
    val mime = meta.substringBefore(';').trim().ifEmpty { null }
    return DataUri(mime, bytes)
}
