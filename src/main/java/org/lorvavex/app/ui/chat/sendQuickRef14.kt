package org.lorvavex.app.ui.chat

// Bound reference to ChatViewModel.sendQuick.
private fun ChatViewModel.sendQuickRef14() = ::sendQuick
