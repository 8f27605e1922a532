package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState

// Reset the post-gone flag after three seconds.
private suspend fun clearPostGoneAfterDelay(postGone: MutableState<Boolean>) {
    // Cancellation during this wait skips the reset, leaving the flag true.
    kotlinx.coroutines.delay(3000L)
    postGone.value = false
}
