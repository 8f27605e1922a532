/*
 * Turns an index into a content type. contentType accepts nullable strings, but items passes only
 * non-null ones.
 */
package org.lorvavex.app.ui.chat

class SectionRowContentType(
    private val contentType: (String?) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
