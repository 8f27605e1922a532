package org.lorvavex.app.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.design.fixedSp
import org.lorvavex.app.design.rememberEnergy
import org.lorvavex.app.ui.bots.BotBadge

/**
 * The body inside the bubble chrome: sender name, forward mark, reply preview,
 * call line, location, poll, checklist, sticker or media, text and footer.
 */
@Composable
private fun BubbleBody(
    message: Message,
    mine: Boolean,
    isGroup: Boolean,
    startsGroup: Boolean,
    isBare: Boolean,
    isSticker: Boolean,
    isCall: Boolean,
    hasText: Boolean,
    hasMedia: Boolean,
    ink: Color,
    myId: String,
    bubbleRadius: Dp,
    textSize: Float,
    bigEmoji: Boolean,
    translucent: Boolean,
    touch: BubbleTouch,
    voicePlayingUrl: String,
    voiceProgress: Float,
    voiceSpeed: Float,
    onOpenImage: (List<MediaItem>, Int) -> Unit,
    onOpenVideo: (MediaItem) -> Unit,
    onOpenFile: (MediaItem) -> Unit,
    onToggleVoice: (String) -> Unit,
    onCycleVoiceSpeed: () -> Unit,
    onStopLocation: () -> Unit,
    onVotePoll: (String) -> Unit,
    onClosePoll: () -> Unit,
    onToggleChecklist: (String, Boolean) -> Unit,
    onAddChecklistItem: (String) -> Unit,
    memberName: (String) -> String,
    onCallBack: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    val bc = bubbleColors()
    // Honors the “animations” setting: off ⇒ emoji bubbles don't bounce.
    val animationsOff = animationsDisabled()
    // Emoji-only messages render big; a single emoji gets a gentle bounce.
    val emojiCount = if (!bigEmoji || !hasText || hasMedia) 0 else emojiOnlyCount(message.content.orEmpty())
    val emojiBig = bigEmojiSize(emojiCount)
    // With animations off, or for anything but a single emoji, tween(0) makes any value change
    // jump with no motion.
    val bounceScale by animateFloatAsState(
        targetValue = 1f,
        animationSpec = if (!animationsOff && emojiCount == 1) spring(
            dampingRatio = 0.55f, stiffness = 400f,
        ) else tween(0),
        label = "emojiBounce",
    )
    // Corners depend on the side and on the position in a group run.
    val shape = bubbleShape(bubbleRadius, startsGroup, mine)
    // Bare content gets no background. Translucent incoming bubbles use the incoming color at 72%
    // alpha, while outgoing bubbles ignore translucency.
    val fill = if (isBare) Modifier
               else if (mine) Modifier.background(bc.outgoingFill(c))
               else if (translucent) Modifier.background(bc.incoming.copy(alpha = 0.72f))
               else Modifier.background(bc.incoming)
    Column(
        modifier = modifier
            .then(if (emojiCount == 1) Modifier.scale(0.55f + 0.45f * bounceScale) else Modifier)
            .then(if (isBare) Modifier else Modifier.clip(shape))
            .then(fill)
            .combinedClickable(onLongClick = touch.onLongPress, onClick = touch.onTap)
            .padding(
                horizontal = if (isBare) 0.dp else 11.dp,
                vertical = if (isBare) 0.dp else 7.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // The sender name shows only on others' messages in a group, on the first bubble of a run,
        // and never on bare content.
        if (isGroup && !mine && startsGroup && !isBare) {
            // The display name wins, then the username, and blank values are skipped. When both
            // are missing or blank, no name line is drawn.
            val senderLabel = message.sender?.displayName?.takeIf { it.isNotBlank() }
                ?: message.sender?.username?.takeIf { it.isNotBlank() }
            // Bot accounts get a badge next to the name.
            if (senderLabel != null && message.sender?.accountKind == "bot") {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // With weight(fill = false), a long name shrinks and ellipsizes so the badge
                    // after it stays visible.
                    Text(
                        text = senderLabel,
                        color = nameColor(message.sender?.nameColor, message.senderId),
                        style = TextStyle(
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        ),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    BotBadge()
                }
            } else if (senderLabel != null) {
                Text(
                    text = senderLabel,
                    color = nameColor(message.sender?.nameColor, message.senderId),
                    style = TextStyle(
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    ),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Forward mark: the origin's display name, or the stored origin name.
        val fwdUser = message.forwardedFrom
        // The stored origin name is used only when there is no origin user or that user has no
        // display name.
        val fwdLabel = fwdUser?.displayName ?: message.forwardedFromName
        if (fwdLabel != null) {
            val markColor = if (mine) bc.outgoingText.copy(alpha = 0.75f) else bc.meta
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reply glyph mirrored: same icon, flipped.
                Icon(
                    Icons.AutoMirrored.Filled.Reply, null,
                    Modifier.size(12.dp).scale(-1f, 1f),
                    tint = markColor,
                )
                Text(
                    stringResource(R.string.chat_forwarded_from, fwdLabel),
                    color = markColor,
                    style = TextStyle(fontSize = 12.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        message.replyTo?.let { ReplyPreviewBlock(it, mine) }
        // Call log events render as a call line with a call-back action.
        if (isCall) CallLine(message, mine, onCallBack)
        message.location?.let { loc ->
            LocationBubble(loc, mine, touch, onStopLocation)
        }
        message.poll?.let { poll ->
            PollBubble(
                message.content.orEmpty(),
                poll,
                mine,
                mine,
                touch,
                myId,
                memberName,
                onVotePoll,
                onClosePoll,
            )
        }
        message.checklist?.let { checklist ->
            // The author can always check and add; others per the list's settings.
            ChecklistBubble(
                checklist,
                mine,
                mine || checklist.othersCanCheck,
                mine || checklist.othersCanAdd,
                touch,
                onToggleChecklist,
                onAddChecklistItem,
            )
        }
        if (isSticker) {
            // Animated stickers play only when the energy settings allow it.
            val playStickers = rememberEnergy().playsStickers
            // media.first() throws when the list is empty, so isSticker must only be true for
            // messages with at least one media item.
            AsyncImage(
                model = rememberMotionModel(
                    MediaAccess.url(message.media.first().url),
                    playStickers,
                ),
                contentDescription = stringResource(R.string.chat_sticker),
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .sizeIn(maxWidth = 132.dp, maxHeight = 132.dp)
                    .defaultMinSize(minWidth = 60.dp, minHeight = 60.dp)
                    .bubbleClickable(touch) {},
            )
        } else if (hasMedia) {
            // Bare media carry their time and read state as an overlay stamp.
            val stamp = if (isBare && !isSticker && !message.notSent) BubbleStamp(
                messageTime(message.createdAt),
                mine,
                message.readBy.any { it.userId != message.senderId },
                message.pending,
            ) else null
            MediaContent(
                message.media, mine, voicePlayingUrl, voiceProgress, voiceSpeed,
                onOpenImage, onOpenVideo, onOpenFile, onToggleVoice, onCycleVoiceSpeed,
                touch, stamp,
            )
        }
        if (hasText) {
            val text = bubbleText(
                message.content.orEmpty(), mine, bc.token,
                if (mine) bc.outgoingText else bc.link,
            )
            // Link detection reruns only when the content changes.
            val hasLink = remember(message.content) { containsLink(message.content.orEmpty()) }
            // A null emojiBig falls back to the user's text size.
            val fontSize = emojiBig?.let { fixedSp(it) } ?: textSize.sp
            // The reserved-space trick applies only to plain text without links or big emoji.
            // Those take this branch and put the footer on its own line below the text.
            if (!hasLink && emojiBig == null) {
                // A transparent copy of the footer at the end of the text keeps room for the real footer.
                val reserve = footerReserve(message, mine)
                Box {
                    Text(
                        buildAnnotatedString {
                            append(text)
                            // The reserve is transparent but still takes width. When the last text
                            // line has no room for it, it wraps onto a new line, so the footer
                            // overlaid at BottomEnd never covers text.
                            withStyle(SpanStyle(color = Color.Transparent, fontSize = 11.sp)) {
                                append(reserve)
                            }
                        },
                        color = ink,
                        style = TextStyle(fontSize = fontSize, lineHeight = fontSize * 1.35f),
                    )
                    Footer(message, mine, false, Modifier.align(Alignment.BottomEnd))
                }
            } else {
                // The layout is held in state and read through a lambda, so link hit-testing
                // always uses the latest layout. It is null until the first layout pass.
                var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
                val haptic = LocalHapticFeedback.current
                Text(
                    text,
                    modifier = Modifier.linkLongPress(
                        text, { layout }, touch.selecting, haptic, touch.onLongPress, touch.onTap,
                    ),
                    color = ink,
                    onTextLayout = { layout = it },
                    style = TextStyle(fontSize = fontSize, lineHeight = fontSize * 1.35f),
                )
                if (hasLink) LinkPreviewCard(message.content.orEmpty(), mine, touch = touch)
                Footer(message, mine, false)
            }
        } else if (!isBare && !isCall) {
            // Without text, non-bare, non-call bubbles still get a footer; bare and call bubbles
            // get none here.
            Footer(message, mine, false)
        }
        // Stickers and round video notes get their footer below the content.
        if (isSticker || message.type == "video_note") {
            Footer(message, mine, true, Modifier.padding(top = 3.dp))
        }
    }
}
