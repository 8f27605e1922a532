package org.lorvavex.app.ui.chat

/** Item mapping that always yields null. */
private object StickerGridNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
