/*
 * Adapts a per-message content-type function to lookup by index into the search results.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.Message

internal class ChatSearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val results: List<Message>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(results[i])
}
