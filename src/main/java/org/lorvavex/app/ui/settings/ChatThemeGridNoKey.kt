package org.lorvavex.app.ui.settings

// Default content type of the grid items: none.
object ChatThemeGridNoKey : (Any?) -> Void? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
