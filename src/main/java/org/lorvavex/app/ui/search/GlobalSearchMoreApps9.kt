/*
 * Holds a view model and forwards each invocation to its moreApps call.
 */
package org.lorvavex.app.ui.search

private class GlobalSearchMoreApps9(
    private val viewModel: GlobalSearchViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.moreApps()
}
