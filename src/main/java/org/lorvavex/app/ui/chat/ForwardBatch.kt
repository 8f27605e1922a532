package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.Message

/**
 * Holds the source album of a forward, keyed by the anchor message id, so the
 * whole batch can be looked up again by that id. Batches of one message or
 * fewer are not kept.
 */
object ForwardBatch {
    private var anchorId: String? = null
    private var messages: List<Message> = emptyList()

    @Synchronized
    fun put(anchor: Message, all: List<Message>) {
        // A batch of one or no messages clears whatever was held, so an older anchor can never
        // still match.
        if (all.size <= 1) {
            forget()
            return
        }
        // Only one batch is kept; each put replaces the previous anchor and messages.
        anchorId = anchor.id
        messages = all
    }

    @Synchronized
    fun peek(anchorId: String): List<Message>? =
        if (ForwardBatch.anchorId == anchorId && messages.isNotEmpty()) messages else null

    @Synchronized
    fun forget() {
        anchorId = null
        messages = emptyList()
    }
}
