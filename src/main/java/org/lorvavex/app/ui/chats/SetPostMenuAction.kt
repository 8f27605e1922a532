/*
 * Opens the menu for one post by storing that post's id as the open menu id.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.Message

private class SetPostMenuAction(
    private val post: Message,
    private val postMenu: MutableState<String?>,
) : () -> Unit {

    override fun invoke() = setPostMenu(postMenu = postMenu, id = post.id)
}
