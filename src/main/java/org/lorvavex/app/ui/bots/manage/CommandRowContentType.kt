package org.lorvavex.app.ui.bots.manage

internal class CommandRowContentType(
    private val items: List<CommandDraft>,
) : (Int) -> Any? {
    // Rows share a single content type; the item is still looked up.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, just like the key.
        items[index]
        return null
    }
}
