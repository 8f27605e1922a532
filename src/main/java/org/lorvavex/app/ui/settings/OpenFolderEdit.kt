package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.ChatFolder

/** Open the editor on the given folder. */
internal class OpenFolderEdit(
    private val folder: ChatFolder,
    private val editing: MutableState<FolderEdit?>,
) : () -> Unit {
    /**
     * Each call replaces any edit in progress with a fresh FolderEdit.
     */
    override fun invoke() { editing.value = FolderEdit(folder) }
}
