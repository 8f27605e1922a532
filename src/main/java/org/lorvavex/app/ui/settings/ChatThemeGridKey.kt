/*
 * Adapts a key function that takes a theme into the index-based key lambda a lazy grid calls.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.design.CustomTheme

class ChatThemeGridKey(
    internal val key: (CustomTheme) -> Any,
    internal val items: List<CustomTheme>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
