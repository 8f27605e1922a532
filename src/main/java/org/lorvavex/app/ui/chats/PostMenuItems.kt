/*
 * Builds the entries of a post's overflow menu. PostMenuItems wraps postMenuItems in a ColumnScope
 * lambda so that a menu can take it as content. The composable adds a Copy entry only when
 * previewPostActions, given the post content and its protection, includes Copy, and it always adds
 * a destructive Report entry. Each entry's click handler closes the menu before it acts.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.PreviewPostAction
import org.lorvavex.app.data.previewPostActions
import org.lorvavex.app.ui.common.FalconMenuItem

private fun PostMenuItems(
    post: Message,
    context: Context,
    channelProtect: Boolean,
    postMenu: MutableState<String?>,
    reportPost: MutableState<Message?>,
): @Composable ColumnScope.() -> Unit = {
    postMenuItems(
        post = post,
        context = context,
        channelProtect = channelProtect,
        postMenu = postMenu,
        reportPost = reportPost,
    )
}

@Composable
private fun postMenuItems(
    post: Message,
    context: Context,
    channelProtect: Boolean,
    postMenu: MutableState<String?>,
    reportPost: MutableState<Message?>,
) {
    // Whether Copy appears depends on both the text and postProtected, so the same content can
    // show or hide Copy depending on the channel flag.
    if (previewPostActions(post.content, postProtected(channelProtect, post)).contains(PreviewPostAction.Copy)) {
        FalconMenuItem(
            text = stringResource(R.string.chtype_copy),
            icon = Icons.Outlined.ContentCopy,
            onClick = remember(context, post) { CopyPostAction(context, post, postMenu) },
        )
    }
    FalconMenuItem(
        text = stringResource(R.string.profile_report),
        icon = Icons.Outlined.Flag,
        destructive = true,
        onClick = remember(post) { ReportPostAction(post, postMenu, reportPost) },
    )
}
