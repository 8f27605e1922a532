/*
 * Content-type function that answers null whatever item it receives.
 */
package org.lorvavex.app.ui.contacts

private object SearchTailDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
