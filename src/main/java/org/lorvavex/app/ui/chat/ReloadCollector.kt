/*
 * Calls load on the view model for every emission, ignoring the Boolean value.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

private class ReloadCollector(private val viewModel: ChatViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.load()
    }
}
