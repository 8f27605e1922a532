package org.lorvavex.app.ui.bots.manage

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One slash-command row in the editor, identified by a stable key. */
internal class CommandDraft(val key: Int, command: String, description: String) {
    /**
     * Held in Compose state so edits recompose the rows that read them. The key stays fixed while
     * the text changes.
     */
    var command by mutableStateOf(command)
    var description by mutableStateOf(description)
}
