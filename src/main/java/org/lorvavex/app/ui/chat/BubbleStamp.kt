package org.lorvavex.app.ui.chat

// The message stamp: its time and, on our own messages, the delivery state.
class BubbleStamp(
    val time: String,
    val mine: Boolean,
    val read: Boolean,
    val pending: Boolean,
)
