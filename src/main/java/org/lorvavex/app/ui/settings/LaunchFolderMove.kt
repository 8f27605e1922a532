package org.lorvavex.app.ui.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.lorvavex.app.data.AppContainer

/** Reorder: move the folder at index to the given position. */
internal class LaunchFolderMove(
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val index: Int,
) : (Int) -> Unit {
    override fun invoke(to: Int) {
        // index is fixed when this is built, and to comes from the caller. The move runs later in
        // scope.
        scope.launch { moveFolder(app, index, to) }
    }
}
