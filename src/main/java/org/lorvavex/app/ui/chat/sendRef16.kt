package org.lorvavex.app.ui.chat

// Bound reference to ChatViewModel.send.
private fun ChatViewModel.sendRef16() = ::send
