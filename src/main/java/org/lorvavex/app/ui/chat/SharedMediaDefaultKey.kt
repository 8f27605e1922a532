/*
 * Ignores its argument and returns null as the key for any item.
 */
package org.lorvavex.app.ui.chat

internal object SharedMediaDefaultKey : (Any?) -> Any? {
    override fun invoke(index: Any?) = null
}
