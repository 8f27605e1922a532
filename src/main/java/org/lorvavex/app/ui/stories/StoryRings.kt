package org.lorvavex.app.ui.stories

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.shrink
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.pressAlpha

/** Font-scale cap applied to story captions. */
private const val CAPTION_CAP = 1.12f

/** Base bubble diameter, the default value of [LocalStoryBubble]. */
private val Bubble = 70.dp

/**
 * The story-bubble diameter for the enclosing subtree. Defaults to [Bubble];
 * a parent can provide a different value to resize the bubbles beneath it.
 */
val LocalStoryBubble: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { Bubble }

/**
 * Always returns the base 70.dp, never the value provided through LocalStoryBubble, so it does not
 * follow a parent's resize.
 */
val StoryBubbleSize: Dp
    get() = Bubble

/**
 * One avatar-chain bubble. Every bubble carries the shared
 * [org.lorvavex.app.ui.common.Avatar], and the ring's state is a
 * glance-level cue:
 *
 *  - [StoryRing.Unviewed] — a solid accent-gradient stroke: there is something to see.
 *  - [StoryRing.Viewed]   — a thin neutral outline: seen, the photo stays primary.
 *  - [StoryRing.Uploading] — a sweeping gradient arc ([UploadRing]): the job is live.
 *  - [StoryRing.Failed]   — a red stroke with an error badge.
 */
@Composable
fun StoryBubble(
    id: String,
    name: String,
    avatarPath: String?,
    caption: String,
    ring: StoryRing,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val haptics = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }
    // Read from the provider so a parent can resize the bubble.
    val size = LocalStoryBubble.current

    // Rebuilt only when haptics or the caller's onClick changes. The haptic tap fires before the
    // caller's action. This local deliberately shadows the parameter.
    val onClick = remember(haptics, onClick) {
        {
            FalconHaptics.tap(haptics)
            onClick()
        }
    }
    // Indication is null because press feedback comes from pressAlpha, which reads the same
    // interaction source. The caption doubles as the accessibility click label.
    Column(
        modifier = modifier
            .clickable(
            interactionSource = interaction,
            indication = null,
            onClickLabel = caption,
            role = Role.Button,
            onClick = onClick,
        )
            .pressAlpha(interaction)
            .testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box is the full bubble size, while the avatar is 8.dp smaller (4.dp each side). At
        // 70.dp that leaves a 62.dp avatar, with room for the 2.5.dp ring drawn on the outer edge.
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {
            // The chat avatar, inset a touch so the ring fits around it.
            Avatar(id = id, name = name, path = avatarPath, size = size - 8.dp)
            when (ring) {
                StoryRing.Unviewed -> Box(
                    modifier = Modifier
                        .size(size)
                        .border(2.5.dp, colors.accentGradient, CircleShape),
                )

                StoryRing.Viewed -> Box(
                    modifier = Modifier
                        .size(size)
                        .border(1.5.dp, colors.chatsDivider, CircleShape),
                )

                StoryRing.Uploading -> UploadRing(Modifier.size(size))

                // BottomEnd alignment puts the badge on the ring's corner. The badge's
                // background-coloured circle separates it from the stroke beneath.
                StoryRing.Failed -> Box(
                    modifier = Modifier
                        .size(size)
                        .border(2.5.dp, colors.chatsMissed, CircleShape),
                    contentAlignment = Alignment.BottomEnd,
                ) {
                    // Error badge in the bottom-end corner.
                    Icon(
                        imageVector = Icons.Filled.Error,
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(colors.chatsBackground),
                        tint = colors.chatsMissed,
                    )
                }
            }
        }
        StoryCaption(caption)
    }
}

/** Centered caption under a bubble, with the font scale capped at
 *  [CAPTION_CAP]. */
@Composable
private fun StoryCaption(text: String, lines: Int = 1) {
    CapFontScale(CAPTION_CAP) {
    Text(
        text = text,
        modifier = Modifier.widthIn(max = 80.dp),
        style = FalconType.caption1,
        color = Falcon.colors.chatsText,
        // A single-line caption may shrink its font to fit the width.
        autoSize = if (lines == 1) shrink(FalconType.caption1.fontSize, 0.80f) else null,
        textAlign = TextAlign.Center,
        maxLines = lines,
        overflow = TextOverflow.Ellipsis,
    )
    }
}

/** The "+ your story" bubble: a dashed gold ring holding a gold plus. */
@Composable
fun AddStoryBubble(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    val haptics = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }
    // The ring uses gold at 85% alpha, while the plus icon keeps full-strength gold.
    val gold = colors.chatsGold.copy(alpha = 0.85f)
    // Same provider-driven size as `StoryBubble` above.
    val size = LocalStoryBubble.current
    val description = stringResource(R.string.stories_add)
    val onClick = remember(haptics, onClick) {
        {
            FalconHaptics.tap(haptics)
            onClick()
        }
    }
    // Same click wiring as StoryBubble: haptic tap, no indication, press alpha from the shared
    // interaction source.
    Column(
        modifier = modifier
            .clickable(
            interactionSource = interaction,
            indication = null,
            onClickLabel = description,
            role = Role.Button,
            onClick = onClick,
        )
            .pressAlpha(interaction)
            .testTag("story.add"),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {
            // Inside this lambda `this.size` is the DrawScope's pixel size, not the local Dp
            // `size`. Subtracting half the stroke keeps the dashed line inside the canvas: at
            // 70.dp the radius is 35 - 0.8 = 34.2.dp, drawn as 5.dp dashes with 5.dp gaps.
            val drawDashedRing: DrawScope.() -> Unit = remember(gold) {
                {
                    val strokePx = 1.6.dp.toPx()
                    val segment = 5.dp.toPx()
                    drawCircle(
                        color = gold,
                        radius = (this.size.minDimension / 2f) - strokePx / 2f,
                        style = Stroke(width = strokePx, pathEffect = PathEffect.dashPathEffect(floatArrayOf(segment, segment))),
                    )
                }
            }
            Canvas(Modifier.size(size), onDraw = drawDashedRing)
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colors.chatsGold,
            )
        }
        // Two lines are allowed here, so auto-sizing is off and longer text ellipsizes after the
        // second line.
        StoryCaption(stringResource(R.string.stories_add), lines = 2)
    }
}

/**
 * A sweeping gradient arc over the ring's track — the "sending" cue. The arc
 * rotates once a second; the track stays calm. Pure `Canvas` draw in a
 * rotated modifier.
 */
@Composable
fun UploadRing(modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    // Runs 0→360° linearly over 1000 ms and restarts. 360° and 0° look the same, so the loop shows
    // no jump, and linear easing keeps the speed constant.
    val turn by rememberInfiniteTransition(label = "storyUpload").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)),
        label = "storyUploadTurn",
    )
    val gradient = colors.accentGradient
    // The lambda never reads `turn`, so it stays the same object across animation frames; the spin
    // comes only from the rotate modifier. `size` here is the DrawScope's pixel size.
    val drawUploadRing: DrawScope.() -> Unit = remember(colors, gradient) {
        {
            // The track is inset by half the stroke and the arc's box shrinks by a full stroke, so
            // both strokes stay inside the canvas. The arc sweeps 100.8° (0.28 × 360) starting
            // from 12 o'clock.
            val strokePx = 2.5.dp.toPx()
            val inset = strokePx / 2f
            // Faint full track …
            drawCircle(
                color = colors.chatsDivider,
                radius = (size.minDimension / 2f) - inset,
                style = Stroke(width = strokePx),
            )
            // … and a gradient arc sweeping round it — the moving "sending" cue.
            drawArc(
                brush = gradient,
                startAngle = -90f,
                sweepAngle = 100.8f, // ~28 % of the circle, carried by the rotation
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - strokePx, size.height - strokePx),
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )
        }
    }
    // The rotation turns the whole drawing about the canvas centre, carrying the arc around the
    // track.
    Canvas(modifier = modifier.rotate(turn), onDraw = drawUploadRing)
}
