/*
 * Closes the post menu and then marks this post as the one to report by storing it in reportPost.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.Message

private class ReportPostAction(
    private val post: Message,
    private val postMenu: MutableState<String?>,
    private val reportPost: MutableState<Message?>,
) : () -> Unit {

    override fun invoke() {
        setPostMenu(postMenu = postMenu, id = null)
        setReportPost(reportPost = reportPost, value = post)
    }
}
