/*
 * Holds a bubble's selection mode with its tap and long-press callbacks.
 */
package org.lorvavex.app.ui.chat

class BubbleTouch(
    val selecting: Boolean,
    val onTap: () -> Unit,
    val onLongPress: () -> Unit,
)
