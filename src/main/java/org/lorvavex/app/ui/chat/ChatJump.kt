package org.lorvavex.app.ui.chat

/**
 * One-shot handoff of the message to scroll to once the target chat opens.
 * Single slot: a new request replaces the pending one.
 *
 * [postLink] marks a jump requested from a post link.
 */
object ChatJump {
    private var chatId: String? = null
    private var messageId: String? = null
    private var postLink = false

    /** True when the last taken jump was requested as a post link. */
    @Volatile
    var lastFromPostLink = false
        private set

    @Synchronized
    fun request(chatId: String, messageId: String, postLink: Boolean = false) {
        // Blank ids are ignored, so any earlier pending jump stays in place.
        if (chatId.isBlank() || messageId.isBlank()) return
        this.chatId = chatId
        this.messageId = messageId
        this.postLink = postLink
    }

    /** Consumes a pending jump for [chatId], or returns null if none matches. */
    @Synchronized
    fun take(chatId: String): String? {
        // A jump for another chat stays pending.
        if (this.chatId != chatId) return null
        val id = messageId
        // This is set only here, so forget() and a failed take() keep the last value.
        lastFromPostLink = postLink
        this.chatId = null
        this.messageId = null
        postLink = false
        return id
    }

    @Synchronized
    fun forget() {
        chatId = null
        messageId = null
        postLink = false
    }
}
