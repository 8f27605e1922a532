/*
 * Returns null for any item, so all items share one content type.
 */
package org.lorvavex.app.ui.contacts

private object ContactItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
