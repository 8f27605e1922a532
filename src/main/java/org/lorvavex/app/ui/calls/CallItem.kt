/*
 * Holds one call-log entry, built from a call record by toItem.
 */
package org.lorvavex.app.ui.calls

import org.lorvavex.app.data.UserPresence

/**
 * createdAt is epoch milliseconds, and duration is 0 when the record carries no call info.
 */
data class CallItem(
    val id: String,
    val chatId: String,
    val createdAt: Long,
    val peer: UserPresence?,
    val outgoing: Boolean,
    val isMissed: Boolean,
    val isVideo: Boolean,
    val duration: Int,
) {
    // Missed incoming calls.
    val missedIncoming: Boolean get() = isMissed && !outgoing
}
