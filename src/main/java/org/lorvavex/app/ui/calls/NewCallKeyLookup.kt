/*
 * Turns a per-person key function into an index lookup: invoke fetches items[page] and returns key
 * of that person, throwing on an out-of-range page.
 */
package org.lorvavex.app.ui.calls

import org.lorvavex.app.data.UserBasic

private class NewCallKeyLookup(
    private val key: (@ParameterName(name = "person") UserBasic) -> Any,
    private val items: List<UserBasic>,
) : (@ParameterName(name = "page") Int) -> Any? {
    override fun invoke(page: Int): Any = key(items[page])
}
