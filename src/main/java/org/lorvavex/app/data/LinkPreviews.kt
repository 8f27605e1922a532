package org.lorvavex.app.data

import java.net.URLEncoder

/**
 * Fetches a preview from `GET /link-preview?url=…`.
 *
 * The url is query-encoded by hand, with spaces sent as `%20` instead of `+`.
 */
suspend fun Api.linkPreview(url: String): LinkPreview {
    // URLEncoder does form encoding, so a literal plus is already %2B and only spaces change here.
    val encoded = URLEncoder.encode(url, "UTF-8").replace("+", "%20")
    val path = "/link-preview?url=$encoded"
    val raw = raw("GET", path)
    return codec.decodeFromString(LinkPreview.serializer(), raw)
}
