/*
 * Turns an (index, draft) key selector into the index-only key function that lazy lists expect.
 */
package org.lorvavex.app.ui.bots.manage

internal class CommandRowKey(
    private val keySelector: (Int, CommandDraft) -> Any?,
    private val items: List<CommandDraft>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keySelector(index, items[index])
}
