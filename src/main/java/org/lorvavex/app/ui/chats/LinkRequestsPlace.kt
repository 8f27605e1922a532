/*
 * Pairs two flags, chatWide and publicChannel, describing where link requests apply.
 */
package org.lorvavex.app.ui.chats

data class LinkRequestsPlace(
    val chatWide: Boolean,
    val publicChannel: Boolean
)
