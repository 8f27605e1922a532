/*
 * Moves the folder at index to position to in app.folders.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer

internal suspend fun moveFolder(app: AppContainer, index: Int, to: Int) =
    app.folders.move(index, to)
