package org.lorvavex.app.data

/** Результат разбора `data:`-URI. */
class DataUri(
    /** MIME из префикса; null, если не объявлен. */
    val mimeType: String?,
    val bytes: ByteArray,
)
