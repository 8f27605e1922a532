/*
 * Maps a list index to the content type of the item at that position.
 */
package org.lorvavex.app.ui.miniapp

internal class MiniAppsListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
