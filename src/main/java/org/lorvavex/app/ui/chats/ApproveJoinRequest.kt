/*
 * Wraps an approval as a no-argument function object. Invoking it hands every captured screen
 * value to decideJoinRequest with approve set to true, so the busy guard, the row removal, the
 * notice and the close on lost admin rights are all handled there.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.JoinRequestItem

private class ApproveJoinRequest(
    private val item: JoinRequestItem,
    private val busy: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val chatId: String,
    private val context: Context,
    private val items: MutableState<List<JoinRequestItem>?>,
    private val kind: InviteChatKind,
    private val onBack: () -> Unit,
    private val closing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Returns at once because the call runs in scope; a repeat tap while this user is still busy
     * does nothing.
     */
    override fun invoke() =
        decideJoinRequest(
            busy, scope, app, chatId, context, items, kind, onBack, closing, item, true,
        )
}
