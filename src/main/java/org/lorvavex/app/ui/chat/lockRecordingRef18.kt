package org.lorvavex.app.ui.chat

// Bound reference to ChatViewModel.lockRecording.
private fun ChatViewModel.lockRecordingRef18() = ::lockRecording
