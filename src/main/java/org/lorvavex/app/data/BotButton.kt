/*
 * Models a bot-pushed button whose kind string is checked against three constants, with optional
 * url, copy and app payloads defaulting to null.
 */
package org.lorvavex.app.data

/** A bot-pushed interactive button. */
data class BotButton(
    val id: String,
    val text: String,
    val kind: String,
    val url: String? = null,
    val copy: String? = null,
    val app: MiniAppRef? = null,
) {
    /**
     * Exact string comparison, so any other kind, including empty or differently cased values,
     * yields false.
     */
    val known: Boolean get() = kind == KIND_CALLBACK || kind == KIND_URL || kind == KIND_COPY

    companion object {
        const val KIND_CALLBACK = "callback"
        const val KIND_URL = "url"
        const val KIND_COPY = "copy"
    }
}
