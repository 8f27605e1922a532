/*
 * Shows one grant row per list index and runs that row's revoke or unblock requests. Content looks
 * up the grant, works out whether this row is the one that is busy, and hands GrantCard three
 * callbacks. Each callback calls act with a different API call. The working and attempt states are
 * shared by every row, so one busy id gates all rows, and a success bumps the shared attempt
 * counter.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch
import org.lorvavex.app.data.miniAppBlock
import org.lorvavex.app.data.miniAppRevoke

internal class GrantItemContent(
    private val items: List<org.lorvavex.app.data.MiniAppGrant>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val app: org.lorvavex.app.data.AppContainer,
    private val working: androidx.compose.runtime.MutableState<String?>,
    private val attempt: androidx.compose.runtime.MutableIntState
) {
    // One list row: each card action is remembered per scope, context, grant and app.
    @androidx.compose.runtime.Composable
    fun LazyItemScope.Content(index: Int): kotlin.Unit {
        val g = this@GrantItemContent.items[index]
        // True only for the row whose app id is the one currently stored in working, so only that
        // card appears busy.
        val isWorking = working.value == g.app.id
        GrantCard(g, isWorking, onRevokeBasic = remember(scope, context, g, app) { { act(scope, working, attempt, context, g.app.id) { app.api.miniAppRevoke(g.app.id, "basic") } } }, onRevokeWrite = remember(scope, context, g, app) { { act(scope, working, attempt, context, g.app.id) { app.api.miniAppRevoke(g.app.id, "write_access") } } }, onUnblock = remember(scope, context, g, app) { { act(scope, working, attempt, context, g.app.id) { app.api.miniAppBlock(g.app.id, false) } } })
    }
}

/** Runs one grant change for the app [id] while [working] marks it busy; success re-fetches
 * the grants by bumping [attempt], failure tells the user. */
private fun act(
    scope: kotlinx.coroutines.CoroutineScope,
    working: androidx.compose.runtime.MutableState<String?>,
    attempt: androidx.compose.runtime.MutableIntState,
    context: android.content.Context,
    id: String,
    block: suspend () -> Unit,
) {
    // A tap on any row is ignored while another change is running, because working holds a single
    // id for the whole list.
    if (working.value != null) return
    // This is set before the launch, so a second tap that arrives before the coroutine starts
    // already sees the busy state.
    working.value = id
    scope.launch {
        runCatching { block() }
            .onSuccess { attempt.intValue++ }
            .onFailure { org.lorvavex.app.ui.common.Notices.show(context.getString(org.lorvavex.app.R.string.miniapp_err_generic)) }
        // Cleared after both success and failure, so the card's buttons come back in either case.
        working.value = null
    }
}
