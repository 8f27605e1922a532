/*
 * Renders one join request as a lazy-list item: the object is invoked with the item scope and an
 * index, looks up the request in the captured list, and draws its row followed by a divider. The
 * accept and reject handlers get the same busy map, coroutine scope, item state, chat and closing
 * state, so both act on shared state.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.JoinRequestItem
import org.lorvavex.app.data.User

internal class JoinRequestItemContent(
    private val items: List<JoinRequestItem>,
    private val busy: SnapshotStateMap<String, Boolean>,
    private val onOpenProfile: (User) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val app: AppContainer,
    private val chatId: String,
    private val itemsState: MutableState<List<JoinRequestItem>>,
    private val context: Context,
    private val kind: InviteChatKind,
    private val onBack: () -> Unit,
    private val closingState: MutableState<Boolean>
) : @Composable (LazyItemScope.(index: Int) -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, which is fixed at construction; itemsState only reaches
        // the handlers.
        val req = items[index]
        JoinRequestRow(
            request = req,
            busy = busy[req.user.id] == true,
            onClick = openProfileAction(onOpenProfile, req),
            onAccept = approveRequestAction(
                req, busy, coroutineScope, app, chatId, itemsState, context, kind, onBack, closingState
            ),
            onReject = declineRequestAction(
                req, busy, coroutineScope, app, chatId, itemsState, context, kind, onBack, closingState
            )
        )
        GoldDivider(70.dp)
    }
}
