/*
 * Immutable summary of one call: video flag, missed flag and integer duration.
 */
package org.lorvavex.app.ui.chats

data class CallInfo(
    val isVideo: Boolean,
    val isMissed: Boolean,
    val duration: Int,
)
