/*
 * Holds a view model and forwards each invocation to its moreMedia call.
 */
package org.lorvavex.app.ui.search

private class GlobalSearchMoreMedia18(
    private val viewModel: GlobalSearchViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.moreMedia()
}
