/*
 * Renders one command draft in a lazy list through CommandRow, showing any error stored under the
 * draft's key and offering deletion.
 */
package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.lorvavex.app.data.BotCard

internal class CommandRowItem(
    private val items: List<CommandDraft>,
    private val card: BotCard,
    private val rows: SnapshotStateList<CommandDraft>,
    private val rowErrorsState: MutableState<Map<Int, String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading the state here makes this item recompose whenever the error map is replaced, as
        // the delete callback does.
        val errs = rowErrorsState.value
        // The delete lambda is remembered per list and draft, so recomposition keeps the same
        // instance.
        CommandRow(
            index = index,
            row = item,
            card = card,
            error = errs[item.key],
            onDelete = remember(rows, item) {
                {
                    rows.remove(item)
                    rowErrorsState.value = rowErrorsState.value - item.key
                }
            },
        )
    }
}
