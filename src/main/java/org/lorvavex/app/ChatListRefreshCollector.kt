/*
 * On each emitted Int, refreshes the chat list returned by contentChatList, skipping it when that
 * returns null, and then refreshes the join request counters.
 */
package org.lorvavex.app

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.JoinRequestCounters

internal class ChatListRefreshCollector(
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val app: AppContainer,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        contentChatList(navController, app)?.refresh()
        // Also refresh the join request counters.
        try {
            // Counter refresh failures are swallowed, so emit never throws from this step and
            // collection continues.
            JoinRequestCounters.refresh(app.api)
        } catch (e: Throwable) {}
    }
}
