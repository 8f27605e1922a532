/*
 * Bundles the calls that makeCallGroups merged into one history row.
 */
package org.lorvavex.app.ui.calls

data class CallGroup(
    val id: String,
    val calls: List<CallItem>,
) {
    /**
     * Throws if calls is empty.
     */
    val first: CallItem
        get() = calls[0]

    val count: Int
        get() = calls.size
}
