/*
 * Deletes its captured folder when invoked. It launches removeFolder in the given scope, so invoke
 * returns at once while the suspending removal runs.
 */
package org.lorvavex.app.ui.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChatFolder

/** Delete the folder. */
internal class LaunchFolderRemoval(
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val folder: ChatFolder,
) : () -> Unit {
    override fun invoke() {
        scope.launch { removeFolder(app, folder) }
    }
}
