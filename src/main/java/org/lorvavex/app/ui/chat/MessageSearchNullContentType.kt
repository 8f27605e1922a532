package org.lorvavex.app.ui.chat

/** Default content type for message-search hits: none. */
internal object MessageSearchNullContentType : (Any?) -> Nothing? {
    /**
     * Null places every hit in one shared default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
