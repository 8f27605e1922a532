/*
 * Reasons an attachment is refused, each holding a string resource id for its message.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.R

enum class Refusal(
    val text: Int,
) {
    TooBig(R.string.attach_reason_too_big),
    Unreadable(R.string.attach_reason_unreadable),
    Blocked(R.string.attach_reason_blocked),
    VideoFailed(R.string.attach_reason_video),
    VideoLong(R.string.attach_reason_video_long),
}
