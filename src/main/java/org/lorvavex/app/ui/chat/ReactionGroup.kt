/*
 * One reaction emoji with its count and a mine flag.
 */
package org.lorvavex.app.ui.chat

internal data class ReactionGroup(val emoji: String, val count: Int, val mine: Boolean)
