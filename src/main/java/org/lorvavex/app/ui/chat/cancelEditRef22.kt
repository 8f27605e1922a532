package org.lorvavex.app.ui.chat

// Bound reference to ChatViewModel.cancelEdit.
private fun ChatViewModel.cancelEditRef22() = ::cancelEdit
