/*
 * Deletes a folder from app.folders, passing only its id.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChatFolder

internal suspend fun removeFolder(app: AppContainer, folder: ChatFolder) =
    app.folders.remove(folder.id)
