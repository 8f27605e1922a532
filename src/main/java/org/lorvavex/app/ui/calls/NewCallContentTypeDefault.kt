/*
 * Function object that ignores its argument and returns null for any item.
 */
package org.lorvavex.app.ui.calls

private object NewCallContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
