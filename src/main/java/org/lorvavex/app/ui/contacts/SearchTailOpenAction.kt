/*
 * Zero-argument action that passes the stored row's id to opener.open.
 */
package org.lorvavex.app.ui.contacts

private class SearchTailOpenAction(
    private val opener: ChatOpener,
    private val row: ContactRow,
) : () -> Unit {
    override fun invoke() {
        opener.open(row.id)
    }
}
