package org.lorvavex.app.ui.chat

/**
 * Returns null for any grid item.
 */
 object AttachSheetNullKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item yields the same null key.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
