/*
 * Turns a list index into a content type by applying contentType to the mood string at that index.
 */
package org.lorvavex.app.ui.chat

class MoodContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
