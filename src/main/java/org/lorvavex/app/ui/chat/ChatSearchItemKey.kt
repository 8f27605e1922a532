/*
 * Turns an index into a list key by applying the key function to that search result.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.Message

internal class ChatSearchItemKey(
    private val key: (Any?) -> Any,
    private val results: List<Message>,
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(results[i])
}
