/*
 * Maps routes to tab screens by trying each entry's pattern through matchRoute in list order. The
 * first match wins, and the map it yields is wrapped in TabArgs.
 */
package org.lorvavex.app.ui.common

import androidx.compose.runtime.Composable

/**
 * Содержимое вкладок: экраны по шаблонам маршрутов.
 */
class TabScreens(private val entries: List<Entry>) {

    fun handles(route: String): Boolean = find(route) != null

    /**
     * When several patterns match, the earlier entry wins; with no match the result is null.
     */
    internal fun find(route: String): Pair<Entry, TabArgs>? =
        entries.firstNotNullOfOrNull { entry ->
            matchRoute(entry.pattern, route)?.let { entry to TabArgs(it) }
        }

    companion object {
        /**
         * With no entries, handles is false for every route.
         */
        val None = TabScreens(emptyList())
    }

    class Entry(
        /** Шаблон маршрута: `dialog/{id}`. */
        val pattern: String,
        val inset: BottomInset,
        val content: @Composable (TabArgs, navigate: () -> Unit) -> Unit,
    )
}
