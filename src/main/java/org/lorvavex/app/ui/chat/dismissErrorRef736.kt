package org.lorvavex.app.ui.chat

// Bound reference to ChatViewModel.dismissError.
private fun ChatViewModel.dismissErrorRef736() = ::dismissError
