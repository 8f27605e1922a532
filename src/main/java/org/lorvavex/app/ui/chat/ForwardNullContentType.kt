package org.lorvavex.app.ui.chat

/** Default content type for forward-target rows: none. */
internal object ForwardNullContentType : (Any?) -> Nothing? {
    /**
     * Null places every row in one shared default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
