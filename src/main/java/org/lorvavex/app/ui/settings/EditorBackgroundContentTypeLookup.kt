/*
 * Maps a list index to the content type computed from the item stored there.
 */
package org.lorvavex.app.ui.settings

private class EditorBackgroundContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
