package org.lorvavex.app.ui.stories.viewers

import android.content.Context

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story

/** Send a reply to [story]. */
internal suspend fun sendStoryReply(
    app: AppContainer,
    context: Context,
    authorId: String,
    story: Story,
    text: String,
    onNotice: (String) -> Unit,
) {
    // Passes every argument through unchanged, in the same order.
    sendReply(app, context, authorId, story, text, onNotice)
}
