/*
 * Key function that returns null for every item, whatever the item is.
 */
package org.lorvavex.app.ui.calls

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
