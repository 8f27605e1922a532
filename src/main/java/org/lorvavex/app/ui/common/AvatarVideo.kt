package org.lorvavex.app.ui.common

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.compose.ContentFrame
import androidx.compose.runtime.collectAsState
import java.io.File
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Download
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.design.Falcon

/**
 * The profile video to play inside a profile picture's circle, or null when there is no
 * video, the member uses a custom photo, or video playback is off.
 */
fun profileVideo(
    avatarVideo: String?,
    customPhoto: Boolean,
    playsVideo: Boolean,
): String? =
    if (avatarVideo.isNullOrBlank() || customPhoto || !playsVideo) null else avatarVideo

/**
 * A profile picture, with the profile video playing inside its circle when there is one.
 * The tile never waits on video: the photo shows at once and the loop mounts once the clip
 * is on disk.
 */
@Composable
fun AvatarWithVideo(
    app: AppContainer,
    id: String,
    name: String,
    path: String?,
    video: String?,
    size: Dp,
    isOnline: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    Box(modifier = modifier.size(size), contentAlignment = Alignment.BottomEnd) {
        // The base is the plain profile picture; its last flag is only on when no video
        // covers it, since the presence dot is then drawn above the video below.
        Avatar(
            id,
            name,
            path,
            size,
            isOnline,
            video == null,
        )
        if (video != null) {
            AvatarVideoCircle(app, video, size)
            // The presence dot, ringed in surfaceSecondary, sits above the video.
            if (isOnline) {
                // Drawn after the video so it stays on top; at size 40.dp the dot is 11.2.dp with
                // a 2.4.dp ring.
                Box(
                    modifier = Modifier
                        .offset(1.dp, 1.dp)
                        .size(size * 0.28f)
                        .clip(CircleShape)
                        .background(colors.online)
                        .border(size * 0.06f, colors.surfaceSecondary, CircleShape),
                )
            }
        }
    }
}

/**
 * The profile video inside a profile picture's circle: a muted, looping `ContentFrame`
 * without controls.
 */
@Composable
fun AvatarVideoCircle(
    app: AppContainer,
    path: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The media is downloaded to a local file first, then the player gets a file Uri.
    val remoteUrl = remember(path) { MediaAccess.url(path) }
    // Keyed on remoteUrl, so a new path starts with no file and the photo beneath shows until that
    // clip is on disk.
    val file = remember(remoteUrl) { mutableStateOf<java.io.File?>(null) }
    LaunchedEffect(remoteUrl) {
        // With no url there is nothing to fetch; the circle stays empty and the photo shows.
        val url = remoteUrl ?: return@LaunchedEffect
        // Only Download.Done sets the file; other states are ignored, and a change of url cancels
        // this collection.
        app.files.download(url).collect { state ->
            if (state is Download.Done) file.value = state.file
        }
    }
    // Playback runs only while the UI is foreground and the lifecycle is at least STARTED.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val foreground = app.uiVisible.collectAsState().value
    val lifecycleActive by lifecycle.lifecycle.currentStateAsState()
    // Both must hold: a foreground UI with the lifecycle only CREATED still pauses.
    val playing = foreground && lifecycleActive.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .testTag("profile.avatarVideo"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Nothing is drawn here before the file arrives, so the tile never waits on video.
        file.value?.let { LoopingMutedVideo(it, playing, Modifier.matchParentSize()) }
    }
}

@Composable
private fun LoopingMutedVideo(file: java.io.File, playing: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    // One player per file; a new file builds a new player, and the old one is released through the
    // DisposableEffect keyed on it.
    val player = remember(file) {
        ExoPlayer.Builder(context).build().apply {
            // The audio track is disabled so the clip stays silent.
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
            // Zero volume keeps the clip silent even if an audio track is still selected.
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ONE
            setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            prepare()
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    // Pausing only flips playWhenReady, so the prepared player is kept and resumes without
    // preparing again.
    LaunchedEffect(player, playing) { player.playWhenReady = playing }
    // The empty shutter draws nothing before the first frame, and Crop fills the circle.
    ContentFrame(
        player = player,
        modifier = modifier,
        // 2 selects a texture view surface.
        surfaceType = 2,
        contentScale = ContentScale.Crop,
        shutter = {},
    )
}
