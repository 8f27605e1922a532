package org.lorvavex.app.ui.chat

// Bound reference to ChatViewModel.cancelVoice.
private fun ChatViewModel.cancelVoiceRef19() = ::cancelVoice
