/*
 * Key function that ignores its argument and always returns null.
 */
package org.lorvavex.app.calls

object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
