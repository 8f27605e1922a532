/*
 * Takes link preview settings offline when the session flag is false, and starts them for the
 * current user when it is true.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class SessionFlowCollector(
    private val container: AppContainer,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            container.linkPreviewSettings.offline()
            return
        }
        // Without a current user id, a true value does nothing.
        val userId = container.tokens.currentUserId() ?: return
        // Runs undispatched until its first suspension, so emit does not wait for start to finish;
        // failures are dropped.
        container.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            runCatching { container.linkPreviewSettings.start(userId) }
        }
        return
    }
}
