package org.lorvavex.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsSyncCollector(
    private val container: AppContainer,
    private val scope: CoroutineScope
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False does nothing here. Each true starts both syncs again, and nothing starts without a
        // current user.
        if (!value) return

        // Start settings sync for the current user; each start is best-effort
        // and a failure of the first does not prevent the second.
        val userId = container.tokens.currentUserId() ?: return
        runCatching { container.appearanceSync.start(userId) }
        runCatching { container.notificationSettings.start(userId) }
    }
}
