package org.lorvavex.app.data

import java.io.IOException

/** Failure of a chat bot call, carrying the status and the refusal so callers can tell causes apart. */
class ChatBotException(val status: Int, val refusal: ChatBotRefusal, message: String) : IOException(message) {
    /**
     * Read from refusal on every access rather than stored separately.
     */
    val code: String get() = refusal.code
}
