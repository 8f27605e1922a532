/*
 * A callback that records which media item of a post is playing, together with the protection that
 * applies to it. The post and channel flag are captured when the callback is built, and the item
 * arrives on each call.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.ProtectedIn

private class PlayingSetter(
    private val post: Message,
    private val playing: MutableState<MediaItem?>,
    private val channelProtect: Boolean,
    private val playingGuard: MutableState<ProtectedIn?>,
) : (MediaItem) -> Unit {

    override fun invoke(item: MediaItem) =
        setPlaying(
            post = post,
            playing = playing,
            channelProtect = channelProtect,
            playingGuard = playingGuard,
            item = item,
        )
}

private fun setPlaying(
    post: Message,
    playing: MutableState<MediaItem?>,
    channelProtect: Boolean,
    playingGuard: MutableState<ProtectedIn?>,
    item: MediaItem,
) {
    // The guard is recomputed from this post on every call, so starting playback from another post
    // replaces the earlier guard instead of keeping it.
    playing.value = item
    playingGuard.value = previewProtection(channelProtect, post)
}
