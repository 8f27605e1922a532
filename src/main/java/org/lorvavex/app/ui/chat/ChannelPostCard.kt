package org.lorvavex.app.ui.chat

import androidx.compose.runtime.Composable
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message

/**
 * A channel post in a channel's feed: the post's bubble as its readers see it, never their own;
 * [channelView] leaves out the sender names a group shows.
 */
@Composable
fun ChannelPostCard(
    post: Message,
    myId: String?,
    selecting: Boolean,
    selected: Boolean,
    highlighted: Boolean,
    translucent: Boolean,
    voicePlayingUrl: String?,
    voiceProgress: Float,
    voiceSpeed: Float,
    onOpenImage: (List<MediaItem>, Int) -> Unit,
    onOpenVideo: (MediaItem) -> Unit,
    onOpenFile: (MediaItem) -> Unit,
    onToggleVoice: (String) -> Unit,
    onCycleVoiceSpeed: () -> Unit,
    onCallBack: (Boolean) -> Unit,
    onTap: () -> Unit,
    onToggleReaction: (String) -> Unit,
    onLongPress: () -> Unit,
    onPickEmoji: () -> Unit,
    channelView: Boolean = true,
) {
    Bubble(
        post, mine = false, isGroup = !channelView, startsGroup = true, myId, selecting, selected,
        voicePlayingUrl, voiceProgress, voiceSpeed, onOpenImage, onOpenVideo, onOpenFile, onToggleVoice,
        onCycleVoiceSpeed, onLongPress, onTap,
        onReply = {},
        onToggleReaction = onToggleReaction,
        onPickEmoji = onPickEmoji,
        onCallBack = onCallBack,
        highlighted = highlighted,
        translucent = translucent,
    )
}
