package org.lorvavex.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.audio.VoicePlayer
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics

/**
 * Voice message bubble. The progress value is expected in 0..1, and speed is passed to
 * VoicePlayer.speedLabel for its label.
 */
@Composable
fun VoiceBubble(
    item: MediaItem,
    mine: Boolean,
    playing: Boolean,
    progress: Float,
    speed: Float,
    touch: BubbleTouch,
    onToggle: () -> Unit,
    onCycleSpeed: () -> Unit,
) {
    val c = Falcon.colors
    val bc = bubbleColors()
    // Cheap per-(width-agnostic) message placeholder; cached by remember.
    val fractions = remember(item.id) { waveformPlaceholder(item.id) }
    val haptics = rememberHaptics()

    // A tap anywhere on the bubble outside the speed chip toggles playback.
    Row(
        modifier = Modifier.bubbleClickable(touch, onClick = onToggle),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (mine) bc.outgoingText else c.accent),
            contentAlignment = Alignment.Center,
        ) {
            // Only the play glyph is shifted 1dp right; the pause glyph stays centred in the
            // circle.
            Icon(
                imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = stringResource(
                    if (playing) R.string.chat_pause else R.string.chat_play,
                ),
                modifier = Modifier.size(14.dp)
                    .then(if (playing) Modifier else Modifier.offset(x = 1.dp)),
                tint = if (mine) c.accentLight else c.onAccent,
            )
        }

        // The fixed width keeps every voice bubble the same size whatever the duration.
        Column(
            modifier = Modifier.width(150.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Progress is only applied while playing, so a paused bubble shows an empty waveform
            // even if a stale progress value is passed in.
            Waveform(
                fractions,
                if (playing) progress else 0f,
                if (mine) bc.outgoingText else c.accentLight,
                if (mine) bc.outgoingText.copy(alpha = 0.4f) else c.textTertiary,
                Modifier.fillMaxWidth().height(24.dp),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Total duration until playback actually starts, then the shrinking
                // remaining time.
                val full = item.duration ?: 0.0
                // Remaining time is the full length times the unplayed fraction, clamped to 0..1.
                // For example, 30.0 s at progress 0.25 shows 22.5 s, and a progress above 1 shows
                // 0.
                Text(
                    text = formatDuration(if (playing) full * (1f - progress).coerceIn(0f, 1f) else full),
                    color = if (mine) bc.outgoingText.copy(alpha = 0.75f) else c.textTertiary,
                    style = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                )
                // The speed chip exists only during playback. Its own clickable takes the tap, so
                // changing speed never toggles playback through the row.
                AnimatedVisibility(visible = playing, enter = scaleIn() + fadeIn()) {
                    Text(
                        text = stringResource(VoicePlayer.speedLabel(speed)),
                        color = if (mine) bc.outgoingText else c.accent,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(
                                if (mine) bc.outgoingText.copy(alpha = 0.22f)
                                else c.accent.copy(alpha = 0.18f),
                            )
                            .clickable {
                                // The haptic fires before the speed callback, on every tap.
                                FalconHaptics.tap(haptics)
                                onCycleSpeed()
                            }
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold),
                    )
                }
            }
        }
    }
}
