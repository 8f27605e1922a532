/*
 * Collects screen entries in the order screen is called, with the route stored as the entry's
 * pattern.
 */
package org.lorvavex.app.ui.common

import androidx.compose.runtime.Composable

class TabScreensBuilder {
    internal val entries: MutableList<TabScreens.Entry> = ArrayList()

    /** По умолчанию экран получает нижний отступ паддингом ([BottomInset.Shared]). */
    fun screen(
        route: String,
        inset: BottomInset = BottomInset.Shared,
        content: @Composable (TabArgs, navigate: () -> Unit) -> Unit,
    ) {
        // Appends without checking for an existing pattern, so duplicate routes are kept.
        entries += TabScreens.Entry(route, inset, content)
    }
}
