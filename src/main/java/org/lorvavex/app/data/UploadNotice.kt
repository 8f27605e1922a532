package org.lorvavex.app.data

/**
 * Notice about uploads, tied to the chat ([chatId]) it belongs to.
 */
data class UploadNotice(val chatId: String, val message: String)
