package org.lorvavex.app.ui.chat

// Bound reference to ChatViewModel.finishRecording.
private fun ChatViewModel.finishRecordingRef17() = ::finishRecording
