/*
 * Turns a per-item key function into an index-based one by reading the theme at that index.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.design.CustomTheme

internal class EditorMessagesKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<CustomTheme>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
