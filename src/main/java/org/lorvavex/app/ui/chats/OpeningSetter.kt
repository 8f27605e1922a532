/*
 * A callback that records which media item of a post is being opened, together with the protection
 * that applies to it. The post and channel flag are captured when the callback is built, and the
 * item arrives on each call.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.ProtectedIn

private class OpeningSetter(
    private val post: Message,
    private val opening: MutableState<MediaItem?>,
    private val channelProtect: Boolean,
    private val openingGuard: MutableState<ProtectedIn?>,
) : (MediaItem) -> Unit {

    override fun invoke(item: MediaItem) =
        setOpening(
            post = post,
            opening = opening,
            channelProtect = channelProtect,
            openingGuard = openingGuard,
            item = item,
        )
}

private fun setOpening(
    post: Message,
    opening: MutableState<MediaItem?>,
    channelProtect: Boolean,
    openingGuard: MutableState<ProtectedIn?>,
    item: MediaItem,
) {
    // The guard is recomputed from this post on every call, so opening an item from another post
    // replaces the earlier guard instead of keeping it.
    opening.value = item
    openingGuard.value = previewProtection(channelProtect, post)
}
