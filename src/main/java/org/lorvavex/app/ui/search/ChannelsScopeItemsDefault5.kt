/*
 * Supplies a function object that ignores its argument and always returns null.
 */
package org.lorvavex.app.ui.search

private object ChannelsScopeItemsDefault5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
