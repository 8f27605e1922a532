/*
 * Turns a per-person content-type function into an index lookup: invoke reads items[page] and
 * passes that person to contentType, so a page outside 0 until items.size throws.
 */
package org.lorvavex.app.ui.calls

import org.lorvavex.app.data.UserBasic

private class NewCallContentTypeLookup(
    private val contentType: (@ParameterName(name = "person") UserBasic) -> Any?,
    private val items: List<UserBasic>,
) : (@ParameterName(name = "page") Int) -> Any? {
    override fun invoke(page: Int): Any? = contentType(items[page])
}
