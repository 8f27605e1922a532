/*
 * Holds a view model and forwards each invocation to its toggleUsed call.
 */
package org.lorvavex.app.ui.search

private class GlobalSearchToggleUsed8(
    private val viewModel: GlobalSearchViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.toggleUsed()
}
