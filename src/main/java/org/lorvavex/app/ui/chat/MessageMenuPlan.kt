package org.lorvavex.app.ui.chat

/**
 * Menu items split into a main group and a group below.
 */
data class MessageMenuPlan(val main: List<MessageMenuItem>, val below: List<MessageMenuItem>)
