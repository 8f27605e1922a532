package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.ChatFolder

/** A folder being edited. */
internal data class FolderEdit(val folder: ChatFolder?)
