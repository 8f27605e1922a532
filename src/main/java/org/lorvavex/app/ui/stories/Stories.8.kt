package org.lorvavex.app.ui.stories

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.compose.ContentFrame
import kotlinx.coroutines.delay
import org.lorvavex.app.data.AppContainer

@Composable
private fun StoryVideo(
    app: AppContainer,
    url: String,
    held: Boolean,
    speed: Float,
    knownSeconds: Double?,
    onProgress: (Float) -> Unit,
    onEnded: () -> Unit,
    onFailed: () -> Unit,
) {
    val context = LocalContext.current
    // Player-level callbacks are attached once, so route them through the latest story state.
    val currentHeld = rememberUpdatedState(held)
    val currentOnProgress = rememberUpdatedState(onProgress)
    val currentOnEnded = rememberUpdatedState(onEnded)
    val currentOnFailed = rememberUpdatedState(onFailed)

    // A new url builds a new player, which starts paused if the story is already held.
    val player = remember(url) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(OkHttpDataSource.Factory(app.mediaHttp)),
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                playWhenReady = !held
            }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) currentOnEnded.value()
            }

            override fun onPlayerError(error: PlaybackException) = currentOnFailed.value()
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    LaunchedEffect(held) { player.playWhenReady = !held }
    LaunchedEffect(player, speed) {
        player.setPlaybackSpeed(speed)
    }

    LaunchedEffect(player) {
        var lastPosition = -1L
        var stalledFor = 0L
        while (true) {
            delay(100)
            val real = player.duration
            // Until the player reports a positive duration, the story's own length is used; for
            // example, 12.5 seconds gives 12 500 ms.
            val duration = if (real > 0L) real else
                knownSeconds?.let { (it * 1000.0).toLong() } ?: 0L
            val position = player.currentPosition
            // With no duration known, no progress is reported rather than dividing by zero.
            if (duration > 0L) {
                currentOnProgress.value((position.toFloat() / duration).coerceIn(0f, 1f))
            }
            // While held, paused or suppressed, the stall counter restarts, so a pause never
            // counts toward the ten-second end.
            if (currentHeld.value || !player.playWhenReady || player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                stalledFor = 0L
                continue
            }
            // Ten seconds of playing without the position moving counts as the end of the video.
            stalledFor = if (position == lastPosition) stalledFor + 100L else 0L
            if (stalledFor >= 10_000L) {
                currentOnEnded.value()
                // Leaving the loop keeps onEnded from firing again for this player.
                break
            }
            lastPosition = position
        }
    }

    ContentFrame(player = player, modifier = Modifier.fillMaxSize())
}

fun parseColor(hex: String?): Color? {
    if (hex.isNullOrBlank()) return null
    val value = hex.removePrefix("#")
    // "ff" makes six-digit colors opaque, so "#1A2B3C" becomes 0xFF1A2B3C; text that is not hex
    // gives null.
    return runCatching { Color(("ff$value").toLong(16)) }.getOrNull()
}
