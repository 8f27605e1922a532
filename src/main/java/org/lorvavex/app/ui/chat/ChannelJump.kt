/*
 * Holds a size and an end inset, and left is their sum.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.ui.unit.Dp

internal class ChannelJump(val size: Dp, val end: Dp) {
    val left: Dp get() = end + size
}
