/*
 * Exposes the view model's sendQuick as a bound function reference.
 */
package org.lorvavex.app.ui.chat

@Suppress("FunctionName")
private fun SendQuickFunction(viewModel: ChatViewModel) =
    viewModel::sendQuick
