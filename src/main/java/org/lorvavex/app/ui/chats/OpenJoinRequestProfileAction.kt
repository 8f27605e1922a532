/*
 * Function object that opens a profile by passing the request's user id to onOpenProfile.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.JoinRequestItem

private class OpenJoinRequestProfileAction(
    private val onOpenProfile: (String) -> Unit,
    private val item: JoinRequestItem,
) : () -> Unit {
    override fun invoke() = onOpenProfile(item.user.id)
}
