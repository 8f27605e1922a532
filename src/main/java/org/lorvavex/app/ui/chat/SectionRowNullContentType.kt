/*
 * Content-type function that returns null for any string, including null.
 */
package org.lorvavex.app.ui.chat

object SectionRowNullContentType : Function1<String?, Nothing?> {
    override fun invoke(p1: String?): Nothing? = null
}
