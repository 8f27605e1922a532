/*
 * Suspends until the view model state stops loading, then returns that state.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.first

private class JumpToLoaded(private val viewModel: ChatViewModel) {
    suspend fun await() = viewModel._state.first { !it.loading }
}
