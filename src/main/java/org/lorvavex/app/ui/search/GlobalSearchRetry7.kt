/*
 * Holds a view model and forwards each invocation to its retry call.
 */
package org.lorvavex.app.ui.search

private class GlobalSearchRetry7(
    private val viewModel: GlobalSearchViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
