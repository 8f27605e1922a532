/*
 * Function object that ignores the item it is given and always returns null.
 */
package org.lorvavex.app.ui.calls

private object NewCallKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
