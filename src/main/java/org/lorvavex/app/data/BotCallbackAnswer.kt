/*
 * Bundles chat, message and button ids with nullable bot details, text and an alert flag.
 */
package org.lorvavex.app.data

data class BotCallbackAnswer(
    val chatId: String,
    val messageId: String,
    val buttonId: String,
    val botId: String?,
    val botName: String?,
    val text: String?,
    val alert: Boolean
)
