package org.lorvavex.app.ui.chat

// Bound reference to ChatViewModel.stopVoiceAndSend.
private fun ChatViewModel.stopVoiceAndSendRef20() = ::stopVoiceAndSend
