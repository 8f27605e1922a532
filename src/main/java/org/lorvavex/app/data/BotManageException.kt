package org.lorvavex.app.data

import java.io.IOException

/**
 * Thrown when the server refuses a bot management call.
 *
 * `code` is taken from [BotRefusal]; `message` is the human-readable text.
 */
class BotManageException(
    val status: Int,
    val refusal: BotRefusal,
    message: String,
) : IOException(message) {
    /**
     * Read on each access, so it always matches `refusal`.
     */
    val code: String get() = refusal.code.orEmpty()
}
