/*
 * Content-type function that gives every mood string the same null type.
 */
package org.lorvavex.app.ui.chat

object MoodNullContentType : Function1<String, Nothing?> {
    override fun invoke(p1: String): Nothing? = null
}
