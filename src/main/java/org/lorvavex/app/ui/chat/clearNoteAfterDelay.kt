package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState

// Clear the chat note after three seconds.
private suspend fun clearNoteAfterDelay(note: MutableState<String?>) {
    // If the coroutine is cancelled during this wait, the note stays set.
    kotlinx.coroutines.delay(3000L)
    note.value = null
}
