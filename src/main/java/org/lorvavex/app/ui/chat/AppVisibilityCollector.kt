/*
 * Sets the view model's appVisible to each value, then calls visibilityChanged once it is set.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

private class AppVisibilityCollector(private val viewModel: ChatViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.appVisible = value
        viewModel.visibilityChanged()
    }
}
