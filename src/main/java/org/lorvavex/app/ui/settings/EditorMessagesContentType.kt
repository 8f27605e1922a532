/*
 * Maps a list index to the content type of the theme at that index; an out-of-range index throws.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.design.CustomTheme

private class EditorMessagesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<CustomTheme>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
