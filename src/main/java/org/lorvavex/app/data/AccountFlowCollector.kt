/*
 * Records the current account in the container each time a user is emitted; the emitted value
 * itself is unused.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class AccountFlowCollector(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : FlowCollector<User> {
    override suspend fun emit(value: User) {
        // Failures are swallowed so collection continues.
        runCatching { container.rememberCurrentAccount() }
        return
    }
}
