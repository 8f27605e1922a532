package org.lorvavex.app.ui.chat

// Bound reference to ChatViewModel.cancelReply.
private fun ChatViewModel.cancelReplyRef21() = ::cancelReply
