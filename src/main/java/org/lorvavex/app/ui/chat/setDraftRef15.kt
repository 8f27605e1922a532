package org.lorvavex.app.ui.chat

// Bound reference to ChatViewModel.setDraft.
private fun ChatViewModel.setDraftRef15() = ::setDraft
