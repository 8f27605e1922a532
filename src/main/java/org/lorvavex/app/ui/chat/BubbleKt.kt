package org.lorvavex.app.ui.chat

import android.util.LruCache
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.shownMediaType
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.scaledDp
import org.lorvavex.app.ui.common.Avatar
import kotlin.math.roundToInt

/*
 * A single chat message bubble: the swipe-to-reply row with its reply hints, the selection
 * mark, the group avatar, the bubble body, and the reactions / not-sent lines below it.
 * In select mode the selected row gets a tinted background.
 */

const val FAILED_PREFIX = "failed:"

// media kinds that can be drawn bare, without a bubble around them
private val BARE_MEDIA_TYPES = setOf("image", "gif", "video")

/**
 * The LruCache counts entries here, not bytes, so it holds up to 3000 rendered strings.
 */
private val markupCache = LruCache<String, AnnotatedString>(3000)

/**
 * This is a 24-hour clock, hours and minutes only.
 */
private val timeOnly: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

// the bubble's padding around a media block
private val BUBBLE_MEDIA_PADDING = 22.dp

@Composable
fun Bubble(
    message: Message,
    mine: Boolean,
    isGroup: Boolean,
    startsGroup: Boolean,
    myId: String?,
    selecting: Boolean,
    selected: Boolean,
    voicePlayingUrl: String?,
    voiceProgress: Float,
    voiceSpeed: Float,
    onOpenImage: (List<MediaItem>, Int) -> Unit,
    onOpenVideo: (MediaItem) -> Unit,
    onOpenFile: (MediaItem) -> Unit = {},
    onToggleVoice: (String) -> Unit,
    onCycleVoiceSpeed: () -> Unit = {},
    onLongPress: () -> Unit,
    onTap: () -> Unit,
    onReply: () -> Unit,
    onToggleReaction: (String) -> Unit,
    onPickEmoji: () -> Unit,
    onStopLocation: () -> Unit = {},
    onVotePoll: (String) -> Unit = {},
    onClosePoll: () -> Unit = {},
    onToggleChecklist: (String, Boolean) -> Unit = { _, _ -> },
    onAddChecklistItem: (String) -> Unit = {},
    memberName: (String) -> String? = { null },
    onCallBack: (Boolean) -> Unit = {},
    quickReaction: String? = null,
    /** the bubble's corner radius */
    bubbleRadius: Dp = defaultBubbleRadius,
    /** the message text size */
    textSize: Float = 16f,
    /** big emoji-only messages */
    bigEmoji: Boolean = true,
    /** the current chat search match, drawn with a rounded tint */
    highlighted: Boolean = false,
    /** a translucent wallpaper — the bubbles turn translucent so it shows through */
    translucent: Boolean = false,
    /** content drawn right after this bubble */
    below: @Composable (() -> Unit)? = null,
    /**
     * Opens the message layer anchored to this bubble's frame on long press (outside select
     * mode); when null, the long press calls [onLongPress].
     */
    onLayer: ((MessageFrame) -> Unit)? = null,
) {
    val colors = Falcon.colors
    val style = bubbleColors()
    val haptics = rememberHaptics()
    val density = LocalDensity.current
    // The width comes from the configuration in dp, so it follows rotation and split screen on
    // recomposition.
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    // the swipe snaps instead of springing when animations are off
    val animationsOff = animationsDisabled()

    val isCall = message.type == "call"      // call log events
    // A poll or a call event never counts as text, even when content is filled in, so neither can
    // block bare drawing or the text path.
    val hasMessageText = !message.content.isNullOrBlank() && message.poll == null && !isCall
    val hasMedia = message.media.isNotEmpty()

    // Media that carries no text, replies or polls and holds only bare kinds is drawn bare,
    // without a bubble around it; stickers and video notes too.
    val isSticker = message.type == "sticker" && hasMedia
    val isVideoNote = message.type == "video_note"
    // The hasMedia check matters because all() is true on an empty list. A single media item of a
    // non-bare kind puts the bubble back around the whole message.
    val bareMediaOnly = hasMedia && !hasMessageText && message.replyTo == null && message.poll == null &&
        message.media.all { shownMediaType(it.type, it.url) in BARE_MEDIA_TYPES }
    val bareMessage = isSticker || isVideoNote || bareMediaOnly
    val accentText = if (mine) style.outgoingText else style.incomingText

    // a bubble holding media is no wider than its visual block
    val mediaCap = if (hasMedia && !bareMessage && !isSticker) visualBlockWidth(message.media) else null

    // The cap is the smaller of the screen-based limit and the media block plus its padding. For
    // example, a 240dp media block gives 262dp, unless bubbleMaxWidth is already narrower.
    val pillMaxWidth = bubbleMaxWidth(screenWidth, selecting).let {
        // the media block plus the bubble's padding around it
        if (mediaCap != null) {
            minOf(it, mediaCap + BUBBLE_MEDIA_PADDING)
        } else {
            it
        }
    }

    // the frame the message layer anchors to
    val frame = if (onLayer != null) remember(message.id) { MessageFrame() } else null
    // the long press opens the layer when there is one and select mode is off,
    // otherwise it falls back to onLongPress
    val openMenu: () -> Unit = if (onLayer != null && frame != null && !selecting) {
        // The lambda is remembered so openMenu stays the same instance across recompositions while
        // the layer callback and frame are unchanged.
        remember(onLayer, frame) { { onLayer(frame) } }
    } else {
        onLongPress
    }

    // The body gets the same tap and menu behaviour as the row, so select mode and the layer work
    // from either.
    val touch = BubbleTouch(selecting, onTap, openMenu)

    // label of the accessibility action that opens the menu
    val swipeHintLabel = stringResource(R.string.msglayer_action)

    // Swipe to reply — reset per bubble, so a recycled row never carries the previous
    // message's half-open state
    val offsetState = remember(message.id) { mutableFloatStateOf(0f) }
    var offsetX by offsetState
    // The armed flag resets with the offset, so a new message never starts already past its
    // trigger.
    val armedState = remember(message.id) { mutableStateOf(false) }
    // These pixel thresholds come from dp, so the swipe distance stays the same in physical size
    // across densities.
    val triggerPx = with(density) { 60.dp.toPx() }
    val forwardTriggerPx = with(density) { 52.dp.toPx() }
    val maxDragPx = with(density) { 78.dp.toPx() }
    val displayedOffset = offsetX
    // a snap-back spring — skipped when animations are off
    val animatedOffset by animateFloatAsState(
        targetValue = displayedOffset,
        animationSpec = if (animationsOff) tween(0) else spring(dampingRatio = 0.85f, stiffness = 632f),
        label = "swipeReply",
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.background(colors.accent.copy(alpha = 0.10f)) else Modifier)
            // the current search match gets a rounded tint
            .then(
                if (!highlighted) Modifier else Modifier
                    .padding(horizontal = 6.dp) // a breath of fill beyond the bubble edges
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.accent.copy(alpha = 0.16f))
            )
            .padding(top = if (startsGroup) 8.dp else 2.dp) // more space above the first bubble of a group
            // taps, long press and the quick reaction
            .pointerInput(message.id, selecting, quickReaction) {
                // This handler restarts only when the message, select mode or quick reaction
                // changes.
                with(BubbleTapHandler(selecting, quickReaction, message, haptics, onToggleReaction, openMenu, onTap)) { invoke() }
            }
            // swipe to reply
            .pointerInput(message.id, selecting) {
                // The offset and armed flag go in as states, so the handler reads and writes the
                // live values rather than ones captured when it started.
                with(BubbleDragHandler(selecting, triggerPx, forwardTriggerPx, onReply, offsetState, armedState, maxDragPx, haptics)) { invoke() }
            },
    ) {
        // the reply hints fade in on the side the bubble slides away from
        if (animatedOffset > 1f) {
            // The hint fills in proportion to the drag. For example, a 30dp drag against the 60dp
            // trigger shows it half faded in.
            ReplyHintRight((animatedOffset / triggerPx).coerceIn(0f, 1f), Modifier.align(Alignment.CenterStart))
        }
        if (animatedOffset < -1f) {
            // The left swipe measures against the shorter 52dp trigger, so a 26dp drag already
            // reaches half.
            ReplyHintLeft((-animatedOffset / forwardTriggerPx).coerceIn(0f, 1f), Modifier.align(Alignment.CenterEnd))
        }
        // the bubble row follows the swipe; the offset shifts only its drawing
        val rowModifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(animatedOffset.roundToInt(), 0) }
            .padding(horizontal = 12.dp)
        // The select mark sits outside the weighted inner row, so entering select mode narrows the
        // bubble column instead of pushing it off screen.
        Row(modifier = rowModifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            if (selecting) {
                Icon(
                    imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    contentDescription = stringResource(R.string.chat_select),
                    modifier = Modifier.size(21.dp),
                    tint = if (selected) colors.accent else colors.textTertiary,
                )
            }

            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp, bubbleRowAlignment(mine)), verticalAlignment = Alignment.Bottom) {
                // alignment gap at the start when mine
                if (mine) Spacer(Modifier.width(BUBBLE_GUTTER))
                // avatar reserve in group chats only, drawn on the first bubble of a group;
                // mine stays avatar-less everywhere
                if (isGroup && !mine) {
                    // The avatar box is reserved on every bubble from another sender, so later
                    // bubbles in a group line up with the first one, which draws the avatar.
                    val avatarDp = scaledDp(28.dp, 36.dp)
                    Box(Modifier.size(avatarDp)) {
                        if (startsGroup) {
                            Avatar(message.senderId, message.sender?.displayName ?: "", message.sender?.avatar, avatarDp)
                        }
                    }
                }
                // the bubble body, capped to the bubble's max width
                BubbleBody(
                    message, mine, isGroup, startsGroup, bareMessage, isSticker,
                    isCall, hasMessageText, hasMedia, accentText, myId, bubbleRadius, textSize,
                    bigEmoji, translucent, touch,
                    voicePlayingUrl, voiceProgress, voiceSpeed,
                    onOpenImage, onOpenVideo, onOpenFile, onToggleVoice, onCycleVoiceSpeed,
                    onStopLocation, onVotePoll, onClosePoll, onToggleChecklist, onAddChecklistItem, memberName, onCallBack,
                    Modifier
                        .weight(1f, fill = false)
                        .widthIn(max = pillMaxWidth)
                        .messageFrame(frame)
                        // accessibility action that opens the message menu
                        .then(
                            if (frame == null || selecting) Modifier
                            else Modifier.semantics {
                                // Returning true reports the action as handled.
                                onClick(label = swipeHintLabel) { openMenu(); true }
                            },
                        ),
                )

                // gap at the end when theirs
                if (!mine) Spacer(Modifier.width(BUBBLE_GUTTER))
            }
        }
    }
    // This is drawn outside the swipe box, so it doesn't slide with the bubble.
    below?.invoke()

    // reaction chips attach left (theirs) or right (mine)
    if (message.reactions.isNotEmpty()) {
        // The gutters mirror the bubble row, so the chips stay under the bubble's column.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            if (mine) {
                Spacer(Modifier.width(BUBBLE_GUTTER))
            }
            // Without fill, the chips shrink to fit but never stretch across the gutter side.
            Box(Modifier.weight(1f, fill = false)) {
                Reactions(message.reactions, myId, onToggleReaction, onPickEmoji)
            }
            if (!mine) {
                Spacer(Modifier.width(BUBBLE_GUTTER))
            }
        }
    }
    // a send that hasn't reached the server yet; it sits on the same side as the bubble
    if (message.notSent) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The same gutter keeps the not-sent line aligned with the bubble above it.
            if (mine) Spacer(Modifier.width(BUBBLE_GUTTER))
            NotSentLine(message.clientId)
            if (!mine) Spacer(Modifier.width(BUBBLE_GUTTER))
        }
    }
}
