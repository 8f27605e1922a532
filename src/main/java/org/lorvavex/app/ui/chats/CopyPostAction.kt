/*
 * Closes the post menu first and then copies the post's content to the system clipboard as plain
 * text labelled "post".
 */
package org.lorvavex.app.ui.chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.Message

private class CopyPostAction(
    private val context: Context,
    private val post: Message,
    private val postMenu: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        setPostMenu(postMenu = postMenu, id = null)
        copyPost(context = context, post = post)
    }
}

private fun copyPost(
    context: Context,
    post: Message,
) {
    // If the context returns no ClipboardManager, the safe call skips the copy and nothing
    // happens.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText("post", post.content))
}
