/*
 * Renders one row of the folders list: invoke reads the folder at the index from items, reads the
 * current folder count and reordering flag from their states, and passes FolderListRow remembered
 * callbacks for editing, for launching removal of the folder and for moving it.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChatFolder

/** The list row of the folder at a given index of [items]. */
internal class FoldersScreenItemContent(
    private val items: List<ChatFolder>,
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val folders: State<List<ChatFolder>>,
    private val reordering: State<Boolean>,
    private val editing: MutableState<FolderEdit?>
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val folder = items[index]
        // The count handed to the row comes from the folders state, not from items.
        val foldersList = folders.value
        val isReordering = reordering.value
        // Keyed on the folder, so the callback is rebuilt only when this row shows a different
        // folder.
        val onEdit = remember<() -> Unit>(folder) {
            { OpenFolderEdit(folder, editing)() }
        }
        val onOpen = remember<() -> Unit>(scope, app, folder) {
            { LaunchFolderRemoval(scope, app, folder)() }
        }
        // Keyed on index rather than folder, because the move starts from the row's position;
        // FolderListRow supplies the target.
        val onMove = remember<(Int) -> Unit>(scope, app, index) {
            { target: Int -> LaunchFolderMove(scope, app, index)(target) }
        }
        FolderListRow(
            folder,
            index,
            foldersList.size,
            isReordering,
            onEdit,
            onOpen,
            onMove
        )
  }
}
