package org.lorvavex.app.ui.chat

import java.io.File

/** What a finished capture came to: the file and its length, too short, or failed. */
sealed interface NoteResult {
    /**
     * The recorded file and its length in seconds.
     */
    data class Ready(val file: File, val seconds: Double) : NoteResult
    data object TooShort : NoteResult
    data object Failed : NoteResult
}
