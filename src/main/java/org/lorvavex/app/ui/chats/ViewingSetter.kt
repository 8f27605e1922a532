/*
 * A callback that opens a media viewer over a list of items from one post, starting at index at,
 * and chooses the viewer guard from that post's protection.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.ViewerGuard

private class ViewingSetter(
    private val post: Message,
    private val viewing: MutableState<List<MediaItem>>,
    private val viewingAt: MutableState<Int>,
    private val channelProtect: Boolean,
    private val viewingGuard: MutableState<ViewerGuard>,
) : (List<MediaItem>, Int) -> Unit {

    /**
     * Adapts the two-argument viewer callback to setViewing, adding the post and the states
     * captured at construction.
     */
    override fun invoke(items: List<MediaItem>, at: Int) =
        setViewing(
            post = post,
            viewing = viewing,
            viewingAt = viewingAt,
            channelProtect = channelProtect,
            viewingGuard = viewingGuard,
            items = items,
            at = at,
        )
}

private fun setViewing(
    post: Message,
    viewing: MutableState<List<MediaItem>>,
    viewingAt: MutableState<Int>,
    channelProtect: Boolean,
    viewingGuard: MutableState<ViewerGuard>,
    items: List<MediaItem>,
    at: Int,
) {
    // The list and start index are set together; at is stored as given, with no range check
    // against items.
    viewing.value = items
    viewingAt.value = at
    // Protected posts guard every item of the album; otherwise the viewer stays open.
    viewingGuard.value = if (postProtected(channelProtect, post)) ViewerGuard.all(items) else ViewerGuard.Open
}
