/*
 * Hands each emitted flag, along with the app context, to the background refresh worker's sync.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.push.BackgroundRefreshWorker

internal class BackgroundSyncCollector(
    private val container: AppContainer,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        BackgroundRefreshWorker.sync(container.appContext, value)
        return
    }
}
