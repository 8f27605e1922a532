package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer

/** Create or update the folder from the editor state. */
internal suspend fun saveFolderEdit(
    edit: FolderEdit, app: AppContainer, name: String, icon: String, ids: List<String>,
) {
    // A null folder means a new one. On update, copy keeps the folder's id and any other fields.
    if (edit.folder == null) app.folders.add(name, icon, ids)
    else app.folders.update(edit.folder.copy(name = name, icon = icon, chatIds = ids))
}
