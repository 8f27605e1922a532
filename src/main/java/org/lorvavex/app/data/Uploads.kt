package org.lorvavex.app.data

/** Largest upload size accepted on the client, in bytes. */
const val MAX_UPLOAD_BYTES: Long = 50 * 1024 * 1024

/**
 * Matched against lowercased text after the last dot; names without a dot never match.
 */
val BLOCKED_EXTENSIONS = setOf(
    "exe", "bat", "cmd", "com", "scr", "pif", "msi", "jar", "sh",
    "app", "dmg", "apk", "deb", "rpm", "vbs", "js", "ps1",
)

/** True when a filename ends in an extension on the blocked list. */
fun isBlockedFile(name: String): Boolean =
    name.substringAfterLast('.', "").lowercase() in BLOCKED_EXTENSIONS
