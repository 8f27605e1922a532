/*
 * Renders the inside of a chat message bubble and the small pieces around it: sender name, forward
 * mark, reply quote, call line, special payloads, media, linkified text and a footer with time,
 * edited label and delivery mark. BubbleBody stacks these sections in a fixed order. It picks each
 * section from the message's fields and the flags its caller passes, and sends taps and long
 * presses through the shared BubbleTouch. Text goes through bubbleText, which builds an annotated
 * string with URL links and @mentions and caches link-free results in markupCache. All time
 * strings come from messageTime, and call rows parse the message content as JSON through callInfo,
 * which callTitle and messageSummary reuse.
 */
package org.lorvavex.app.ui.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.FalconApp
import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.Falcon
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.design.fixedSp
import org.lorvavex.app.design.rememberEnergy
import org.lorvavex.app.ui.bots.BotBadge
import android.util.LruCache
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import org.lorvavex.app.ui.common.LinkRouter
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import kotlin.text.Regex
import org.lorvavex.app.data.ReplyPreview
import org.lorvavex.app.data.UserLink
import org.lorvavex.app.data.UserLinks
import androidx.compose.animation.Crossfade
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.CallEnd
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.lorvavex.app.data.shownMediaType
import org.json.JSONObject

private fun bubbleWidth(state: MutableFloatState): Float = state.floatValue

private var MutableState<Boolean>.isBubbleExpanded: Boolean
    get() = value
    set(value) { this.value = value }

private fun SemanticsPropertyReceiver.customActionSemantics(label: String, action: () -> Unit) {
    customActions = listOf(CustomAccessibilityAction(label) { action(); true })
}

/** Red "not sent" line, plus a retry action when the message's client id is known. */
@Composable
fun NotSentLine(clientId: String?) {
    val c = Falcon.colors
    // The context is captured during composition so the click lambda can hand it to retrySend
    // later.
    val context = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Error, null, Modifier.size(13.dp), tint = c.danger)
        Text(stringResource(R.string.chat_not_sent), style = TextStyle(fontSize = 12.sp), color = c.danger)
        // Without a client id there is nothing to pass to retrySend, so only the red icon and
        // label show.
        if (clientId != null) {
            Text(
                stringResource(R.string.chat_retry_send),
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = { retrySend(context, clientId) })
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = c.accent,
                style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

// Messages that failed to send carry a "failed:" id prefix.
inline val Message.notSent get() = id.startsWith("failed:")

/**
 * Re-sends a failed message through the container's socket client. Errors and a missing
 * app container are ignored.
 */
private fun retrySend(context: Context, clientId: String) {
    runCatching {
        val app = context.applicationContext as? FalconApp
        app?.container?.socket?.retrySend(clientId)
    }
}

/**
 * The body inside the bubble chrome: sender name, forward mark, reply preview,
 * call line, location, poll, checklist, sticker or media, text and footer.
 */
@Composable
internal fun BubbleBody(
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
    myId: String?,
    bubbleRadius: Dp,
    textSize: Float,
    bigEmoji: Boolean,
    translucent: Boolean,
    touch: BubbleTouch,
    voicePlayingUrl: String?,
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
    memberName: (String) -> String?,
    onCallBack: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Theme colors (c) and bubble colors (bc) are read once per composition and reused by every
    // section below.
    val c = Falcon.colors
    val bc = bubbleColors()
    // Honors the “animations” setting: off ⇒ emoji bubbles don't bounce.
    val animationsOff = animationsDisabled()
    // Emoji-only messages render big; a single emoji gets a gentle bounce.
    val emojiCount = if (!bigEmoji || !hasText || hasMedia) 0 else emojiOnlyCount(message.content.orEmpty())
    // A null size means the normal textSize is used at the font-size step further down.
    val emojiBig = bigEmojiSize(emojiCount)
    // Starting false and flipping to true in a one-shot LaunchedEffect makes the first frame use
    // target 0 and then animate toward 1. When animations are off the target is already 1 at first
    // composition, so nothing moves.
    var bounced by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { bounced = true }
    // With emojiCount == 1 the scale applied below is 0.55 + 0.45 × bounceScale, so the emoji
    // springs from 55% to full size. A damping ratio under 1 lets it overshoot slightly before
    // settling. Other counts use tween(0), and their scale is never applied.
    val bounceScale by animateFloatAsState(
        targetValue = if (bounced || animationsOff) 1f else 0f,
        animationSpec = if (!animationsOff && emojiCount == 1) spring(
            dampingRatio = 0.55f, stiffness = 400f,
        ) else tween(0),
        label = "emojiBounce",
    )
    // Corners depend on the side and on the position in a group run.
    val shape = bubbleShape(bubbleRadius, startsGroup, mine)
    // Bare bubbles get no background, and below they get no clip or padding either. Own bubbles
    // use outgoingFill. Others use the incoming color, or that color at 72% alpha when
    // translucent.
    val fill = if (isBare) Modifier
               else if (mine) Modifier.background(bc.outgoingFill(c))
               else if (translucent) Modifier.background(bc.incoming.copy(alpha = 0.72f))
               else Modifier.background(bc.incoming)
    // Modifier order matters here. Scale comes first so the whole bubble bounces. Clip comes
    // before the fill so the background takes the bubble shape. The click sits before padding so
    // the padded area also responds to touch.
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
        // The sender name appears only in group chats, only on others' messages, only at the start
        // of a run, and only when the bubble has chrome.
        if (isGroup && !mine && startsGroup && !isBare) {
            // Blank names count as missing: a blank display name falls back to the username, and
            // if both are blank or absent no name row is drawn.
            val senderLabel = message.sender?.displayName?.takeIf { it.isNotBlank() }
                ?: message.sender?.username?.takeIf { it.isNotBlank() }
            // Bot accounts get a badge next to the name.
            if (senderLabel != null && message.sender?.accountKind == "bot") {
                // In the bot row the name takes weight without filling, so a long name ellipsizes
                // instead of pushing the badge out of the row.
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically) {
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
                // Same styling as the bot row, without the badge or the weighting.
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
        // A forwardedFrom user whose display name is null still falls back to forwardedFromName.
        // When both are null, no forward row is shown.
        val fwdLabel = fwdUser?.displayName ?: message.forwardedFromName
        if (fwdLabel != null) {
            // Own bubbles use the outgoing text color at 75% alpha for the mark, others use the
            // meta color.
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
        // The sections below are added in this order, so a message with several payloads shows
        // them stacked top to bottom in the same order.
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
        // The sticker branch is checked before hasMedia, so a sticker never goes through
        // MediaContent. It shows only the first media item.
        if (isSticker) {
            // Animated stickers play only when the energy settings allow it.
            val playStickers = rememberEnergy().playsStickers
            // The image is capped at 132dp and kept at least 60dp on each side. bubbleClickable
            // with an empty action makes a tap do nothing except while selecting, when it goes to
            // touch.onTap; long press goes to touch.onLongPress.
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
            // The stamp is built only for bare bubbles whose message was sent. Its read flag is
            // true when anyone other than the sender appears in readBy.
            MediaContent(
                message.media, mine, voicePlayingUrl, voiceProgress, voiceSpeed,
                onOpenImage, onOpenVideo, onOpenFile, onToggleVoice, onCycleVoiceSpeed,
                touch, stamp,
            )
        }
        if (hasText) {
            // Own messages draw links in the outgoing text color, others in the link color. The
            // token only enters bubbleText's cache key.
            val text = bubbleText(
                message.content.orEmpty(), mine, bc.token,
                if (mine) bc.outgoingText else bc.link,
            )
            // Remembered per content, so the link scan runs once per text change rather than on
            // every recomposition.
            val hasLink = remember(message.content) { containsLink(message.content.orEmpty()) }
            // When emojiBig is null, the user's textSize is used. Line height is 1.35× the font
            // size, for example 16sp gives 21.6sp.
            val fontSize = emojiBig?.let { fixedSp(it) } ?: textSize.sp
            // Plain text overlays the footer on its own last line. Text with links or big emoji
            // puts the footer on a separate row below, with the link preview in between.
            if (!hasLink && emojiBig == null) {
                // A transparent copy of the footer at the end of the text keeps room for the real footer.
                val reserve = footerReserve(message, mine)
                // The Box lets the footer draw on top of the text. The transparent reserve matches
                // the footer's 11sp size, so the last line leaves blank space at the bottom-right
                // where the footer lands. If that line is too full, the reserve wraps to a new
                // line and the footer sits there.
                Box {
                    Text(
                        buildAnnotatedString {
                            append(text)
                            withStyle(SpanStyle(color = Color.Transparent, fontSize = 11.sp)) {
                                append(reserve)
                            }
                        },
                        color = ink,
                        style = TextStyle(fontSize = fontSize, lineHeight = fontSize * 1.35f),
                    )
                    // onFeed = false gives the in-bubble colors without the feed backdrop.
                    Footer(message, mine, false, Modifier.align(Alignment.BottomEnd))
                }
            } else {
                // layout keeps the latest TextLayoutResult from onTextLayout. linkLongPress reads
                // it through a lambda, so it sees the most recent layout instead of the null held
                // at first composition.
                var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
                // The haptic handle is captured during composition so the gesture code can use it
                // outside composition.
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
                // The preview card only appears when the content has a link, and it receives the
                // full content.
                if (hasLink) LinkPreviewCard(message.content.orEmpty(), mine, touch = touch)
                Footer(message, mine, false)
            }
        } else if (!isBare && !isCall) {
            // Bubbles without text still get a footer, except bare ones and calls; CallLine
            // already shows the time.
            Footer(message, mine, false)
        }
        // Stickers and round video notes get their footer below the content.
        if (isSticker || message.type == "video_note") {
            // This footer uses the feed style: textTertiary on a near-opaque surfaceSecondary
            // pill, since it sits outside any bubble fill, with a 3dp gap above.
            Footer(message, mine, true, Modifier.padding(top = 3.dp))
        }
    }
}

// Built bubble texts, keyed by everything that affects their markup.
private val markupCache = android.util.LruCache<String, AnnotatedString>(3000)

/** Reply icon shown while swiping; it grows with the progress and takes the accent tint once the swipe is complete. */
@Composable
internal fun ReplyHintRight(progress: Float, modifier: Modifier = Modifier) {
    // The hint scales from 75% at progress 0 to full size at 1. Progress is not clamped here, so
    // values above 1 keep growing it.
    val c = Falcon.colors
    Box(
        modifier
            .padding(start = 2.dp)
            .then(Modifier.scale(0.75f + 0.25f * progress))
            .clip(CircleShape)
            .background(c.surfaceTertiary)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The tint switches only once progress reaches 1, the point at which the swipe counts as
        // complete.
        Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null, modifier = Modifier.size(15.dp),
            tint = if (progress >= 1f) c.accentLight else c.textTertiary)
    }
}

/**
 * Left-side reply hint: a fixed 28dp circle that grows from 60% to full size with progress. Once
 * progress reaches 1 it fills with the accent color and turns the icon white.
 */
@Composable
internal fun ReplyHintLeft(progress: Float, modifier: Modifier = Modifier) {
    val c = Falcon.colors
    Box(
        modifier
            .padding(end = 6.dp)
            .then(Modifier.scale(0.6f + 0.4f * progress))
            .size(28.dp)
            .clip(CircleShape)
            .background(if (progress >= 1f) c.accent else c.surfaceTertiary),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null, modifier = Modifier.size(12.dp),
            tint = if (progress >= 1f) Color.White else c.textTertiary)
    }
}

/** Bubble text with every found URL turned into a tappable link and mentions highlighted.
 *  Links are opened through [LinkRouter]. The result is remembered per composition, and texts
 *  without URL links are also kept in [markupCache], so their markup is built once per distinct input.
 */
@Composable
fun bubbleText(text: String, mine: Boolean, token: String, linkColor: Color, underline: Boolean = true): AnnotatedString {
    // The handler is read during composition because the link callbacks run later, outside
    // composition, where CompositionLocals cannot be read.
    val uriHandler = LocalUriHandler.current
    // The remember keys cover every input, so a change in text, side, token, color or underline
    // rebuilds the markup.
    return remember(text, mine, token, linkColor, underline) {
        // The cache key joins token, side, packed color value, underline flag and the full text
        // with "|", and a hit skips building entirely. Only link-free results are stored, because
        // a URL link's action captures this composition's uriHandler. Texts with links are rebuilt
        // whenever the remember keys change.
        markupCache.get("$token|$mine|${linkColor.value}|$underline|$text") ?: buildAnnotatedString {
            var last = 0
            // TextLinks.find must return links in ascending, non-overlapping order, because each
            // plain segment runs from the previous link's end to this link's start.
            for (link in TextLinks.find(text)) {
                // raw is the visible span while url is what opens, so the text stays as typed even
                // when the link target differs.
                val raw = text.substring(link.start, link.end)
                // Plain text before the link, with mentions highlighted.
                appendWithMentions(text.substring(last, link.start), linkColor)
                val url = link.url
                // A tap routes through LinkRouter.open. Its fallback opens the URI through the
                // handler, and any failure there is caught.
                withLink(
                    LinkAnnotation.Url(
                        url,
                        TextLinkStyles(SpanStyle(color = linkColor, textDecoration = if (underline) TextDecoration.Underline else null)),
                    ) { LinkRouter.open(url) { runCatching { uriHandler.openUri(it) } } },
                ) { append(raw) }
                last = link.end
            }
            // The tail after the last link, or the whole text when there are no links, still gets
            // mention highlighting.
            appendWithMentions(text.substring(last), linkColor)
        }.also { if (!containsLink(text)) markupCache.put("$token|$mine|${linkColor.value}|$underline|$text", it) }
    }
}

// Appends [text], turning each @username into a clickable link that opens the user.
private fun AnnotatedString.Builder.appendWithMentions(text: String, color: Color) {
    // Empty segments, such as the gap between two adjacent links, add nothing.
    if (text.isEmpty()) return
    // A mention is an "@" not preceded by a letter, digit, underscore or another "@", followed by
    // 2 to 32 characters from [A-Za-z0-9_]. For example, "hi @bob!" links "@bob", while "a@bc",
    // "@@bob" and "@x" link nothing. A longer run links only its first 32 characters.
    val r = Regex("""(?<![\w@])@([A-Za-z0-9_]{2,32})""")
    var last = 0
    r.findAll(text).forEach { m ->
        append(text.substring(last, m.range.first))
        // Group 1 is the name without the "@". The shown text, m.value, keeps the "@".
        val username = m.groupValues[1]
        withLink(
            LinkAnnotation.Clickable(
                tag = "mention:$username",
                linkInteractionListener = { UserLinks.open(UserLink(username)) },
                styles = TextLinkStyles(
                    SpanStyle(color = color, fontWeight = FontWeight.SemiBold)
                )
            )
        ) { append(m.value) }
        // range.last is inclusive, hence the +1 for the start of the next plain segment.
        last = m.range.last + 1
    }
    // The text after the last mention, or the whole segment when nothing matched.
    append(text.substring(last))
}

/** `true` if [text] contains a link, as detected by [TextLinks]. */
fun containsLink(text: String): Boolean = TextLinks.contains(text)

/**
 * The quoted message is shown as a 3dp stripe beside the sender name and up to two lines of text.
 * On others' bubbles it is tinted with the quoted author's name color, on own bubbles with the
 * outgoing text color.
 */
@Composable
private fun ReplyPreviewBlock(
    reply: ReplyPreview,
    mine: Boolean
) {
    val colors = bubbleColors()
    // The author color comes from the quoted sender's name color and id, either of which may be
    // null.
    val author = nameColor(reply.sender?.nameColor, reply.sender?.id)
    val stripe = if (mine) colors.outgoingText.copy(alpha = 0.7f) else author

    // Min intrinsic height lets the accent bar stretch to the block's full height.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (mine) colors.outgoingText.copy(alpha = 0.12f)
                else author.copy(alpha = 0.10f)
            )
            .padding(vertical = 4.dp)
            .padding(end = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // fillMaxHeight resolves against the row's minimum intrinsic height, so the stripe matches
        // the height of the text column.
        Box(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(stripe)
        )
        Column(
            Modifier,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A missing sender name shows as an empty line rather than removing the row.
            Text(
                text = reply.sender?.displayName.orEmpty(),
                color = if (mine) colors.outgoingText.copy(alpha = 0.9f) else author,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp
                )
            )
            // The text falls back in order: the reply's content, then its quote, then the generic
            // attachment label.
            Text(
                text = reply.content ?: reply.quote ?: stringResource(R.string.chat_attachment),
                color = if (mine) colors.outgoingText.copy(alpha = 0.75f)
                else colors.incomingSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    fontSize = 13.sp
                )
            )
        }
    }
}

/**
 * The footer row holds an optional edited label, the monospace time and, for own messages, the
 * delivery mark. onFeed switches to a pill with its own backdrop, for footers drawn outside a
 * bubble fill.
 */
@Composable
private fun Footer(message: Message, mine: Boolean, onFeed: Boolean, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    val bc = bubbleColors()

    // В ленте — textTertiary на почти сплошной подложке (0.85);
    // иначе цвета бабла: свой — outgoingText, чужой — meta.
    val tint = when {
        onFeed -> colors.textTertiary
        mine -> bc.outgoingText.copy(alpha = 0.75f)
        else -> bc.meta
    }

    Row(
        modifier = modifier.then(
            if (onFeed) Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(colors.surfaceSecondary.copy(alpha = 0.85f))
                .padding(horizontal = 6.dp, vertical = 2.dp)
            else Modifier
        ),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (message.isEdited) {
            // The edited label is dimmer on own in-bubble footers (65% outgoing text). In the feed
            // style or on others' bubbles it uses the meta color.
            Text(
                stringResource(R.string.chat_edited),
                color = if (mine && !onFeed) bc.outgoingText.copy(alpha = 0.65f) else bc.meta,
                style = TextStyle(fontSize = 11.sp)
            )
        }
        // Monospace digits keep the time's width the same for any value, matching the monospace
        // time in footerReserve.
        Text(
            messageTime(message.createdAt),
            color = tint,
            style = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        )
        // Only own messages show delivery state.
        if (mine) DeliveryMark(message, onFeed)
    }
}

/**
 * Отметка доставки: ошибка — восклицание, pending — часы,
 * прочитано кем-то кроме автора — check-circle, иначе check (смена через кроссфейд).
 */
@Composable
private fun DeliveryMark(message: Message, onFeed: Boolean) {
    val bc = bubbleColors()
    val tint = if (onFeed) Falcon.colors.textTertiary else bc.outgoingChecks
    // The branches are checked in order, so a failed message shows the error icon even if pending
    // is also set.
    when {
        message.notSent -> Icon(
            Icons.Filled.Error,
            contentDescription = stringResource(R.string.chat_not_sent),
            modifier = Modifier.size(10.dp),
            tint = Falcon.colors.danger
        )
        message.pending -> Icon(
            Icons.Filled.Schedule,
            contentDescription = stringResource(R.string.chat_sending),
            modifier = Modifier.size(10.dp),
            tint = tint.copy(alpha = 0.7f)
        )
        else -> {
            // Here "delivered" means read by someone other than the sender. A readBy list holding
            // only the sender keeps the single check.
            val delivered = message.readBy.any { it.userId != message.senderId }
            // Кроссфейд между circle-check и check:
            // переход "отправлено → прочитано" без резкой подмены иконки.
            Crossfade(delivered, animationSpec = tween(300), label = "checks") { d ->
                Icon(
                    if (d) Icons.Filled.CheckCircle else Icons.Filled.Check,
                    contentDescription = stringResource(
                        if (d) R.string.chat_read else R.string.chat_sent
                    ),
                    modifier = Modifier.size(10.dp),
                    tint = tint.copy(alpha = if (d) 1f else 0.7f)
                )
            }
        }
    }
}

/**
 * Builds the invisible copy that BubbleBody appends after plain text. It mirrors Footer's content
 * (edited label, monospace time and a check glyph for own messages), so the reserved width follows
 * the real footer's. It is composable because it reads string resources.
 */
@Composable
private fun footerReserve(message: Message, mine: Boolean) = buildAnnotatedString {
    append("  ") // воздух между текстом и футером
    if (message.isEdited) {
        // The trailing space separates the edited label from the time, as Footer's 4dp gap does.
        append(stringResource(R.string.chat_edited)); append(' ')
    }
    withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) {
        append(messageTime(message.createdAt))
    }
    if (mine) append("\u00A0\u00A0✓") // NBSP — чтобы пробелы не схлопнулись
}

// This part of the file holds the call-line bubble: a tappable row with an icon
// in a tinted circle, the call title, and the duration and time. It uses these
// members declared elsewhere in the file:
//   private fun callInfo(message: Message): CallInfo
//   @Composable private fun callTitle(message: Message, mine: Boolean): String
//   fun messageTime(iso: String): String
@Composable
private fun CallLine(message: Message, mine: Boolean, onCallBack: (video: Boolean) -> Unit) {
    val c = Falcon.colors
    val b = bubbleColors()
    // info is parsed here once; callTitle parses the same content again.
    val info = callInfo(message)
    // Own calls always use the outgoing text color, even when missed. For others, a missed call is
    // red and any other call uses the link color.
    val accent = when {
        mine -> b.outgoingText
        info.missed -> c.danger
        else -> b.link
    }
    // The whole row is tappable and passes info.video, so a video call entry calls back with true.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .combinedClickable(onClick = { onCallBack(info.video) })
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The circle background follows the same order as accent: own first, then missed, then the
        // accent tint.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(
                    when {
                        mine -> b.outgoingText.copy(alpha = 0.18f)
                        info.missed -> c.danger.copy(alpha = 0.14f)
                        else -> c.accent.copy(alpha = 0.14f)
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon checks missed first, so a missed own call shows CallEnd rather than
            // CallMade.
            Icon(
                imageVector = when {
                    info.missed -> Icons.Filled.CallEnd
                    mine -> Icons.AutoMirrored.Filled.CallMade
                    else -> Icons.AutoMirrored.Filled.CallReceived
                },
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(13.dp),
            )
        }
        Column {
            Text(
                text = callTitle(message, mine),
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                color = when {
                    mine -> b.outgoingText
                    info.missed -> c.danger
                    else -> b.incomingText
                },
            )
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Zero-length calls show only the time; this includes unparsable content and
                // negative durations clamped by callInfo.
                if (info.duration > 0) {
                    // Seconds are shown as minutes:seconds, for example 125 gives "2:05" and 3600
                    // gives "60:00". Hours are not split out.
                    Text(
                        text = "%d:%02d".format(info.duration / 60, info.duration % 60),
                        style = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                        color = if (mine) b.outgoingText.copy(alpha = 0.75f) else b.meta,
                    )
                }
                Text(
                    text = messageTime(message.createdAt),
                    style = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                    color = if (mine) b.outgoingText.copy(alpha = 0.75f) else b.meta,
                )
            }
        }
    }
}

// Time shown on each bubble.
private val timeOnly = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Reads the call payload from the message content as JSON. Blank content or invalid JSON leaves
 * payload null, giving a voice call that is not missed and has zero length. Missing keys behave
 * the same, because optString returns "" and optInt falls back to 0. Negative durations are
 * clamped to 0.
 */
private fun callInfo(message: Message): CallInfo {
    val payload = message.content?.takeUnless { it.isBlank() }?.let {
        runCatching { JSONObject(it) }.getOrNull()
    }
    return CallInfo(
        video = payload?.optString("kind") == "video",
        missed = payload?.optString("outcome") == "missed",
        duration = (payload?.optInt("duration", 0) ?: 0).coerceAtLeast(0)
    )
}

/**
 * Missed is checked first (own gives no answer, others give missed), then video by side, then
 * voice by side. For example, an own call with kind "video" and outcome "missed" gives
 * chat_call_no_answer.
 */
@Composable
private fun callTitle(message: Message, mine: Boolean): String {
    val info = callInfo(message)
    return stringResource(
        when {
            info.missed && mine -> R.string.chat_call_no_answer
            info.missed -> R.string.chat_call_missed
            info.video && mine -> R.string.chat_call_outgoing_video
            info.video -> R.string.chat_call_incoming_video
            mine -> R.string.chat_call_outgoing
            else -> R.string.chat_call_incoming
        }
    )
}

// Short text that stands for a message, chosen by its type.
@Composable
fun messageSummary(message: Message, myId: String?): String {
    // Blank content counts as having no caption.
    val caption = message.content?.takeIf { it.isNotBlank() }
    // For calls the side is found by comparing senderId with myId, so a null myId always gives the
    // incoming wording.
    return when (message.type) {
        "sticker" -> stringResource(R.string.chat_sticker)
        "call" -> callTitle(message, myId != null && message.senderId == myId)
        "poll" -> caption?.let { stringResource(R.string.chat_poll_named, it) }
            ?: stringResource(R.string.chat_poll)
        "checklist" -> message.checklist?.title?.takeUnless { it.isBlank() }
            ?.let { stringResource(R.string.chat_checklist_named, it) }
            ?: stringResource(R.string.chat_checklist)
        "location" -> message.location?.title?.takeUnless { it.isBlank() }
            ?: stringResource(R.string.chat_location)
        else -> caption ?: when (message.media.firstOrNull()?.let { shownMediaType(it.type, it.url) }) {
            "image", "gif" -> stringResource(R.string.chat_photo)
            "video" -> stringResource(R.string.chat_video)
            "voice" -> stringResource(R.string.chat_voice_message)
            "video_note" -> stringResource(R.string.chat_video_note)
            // null means the message has no media, which gives the generic message label. Media
            // types not listed fall back to the filename, then the generic file label.
            null -> stringResource(R.string.chat_message)
            else -> message.media.first().filename ?: stringResource(R.string.chat_file)
        }
    }
}

// While selecting, a tap goes to the selection handler instead of onClick.
fun Modifier.bubbleClickable(touch: BubbleTouch, enabled: Boolean = true, onClick: () -> Unit): Modifier =
    if (!enabled) this else combinedClickable(
        onLongClick = touch.onLongPress,
        onClick = { if (touch.selecting) touch.onTap() else onClick() }
    )

/**
 * Parses an ISO-8601 instant and formats it as 24-hour HH:mm in the device's time zone, so 21:30Z
 * shows as 00:30 at UTC+3. Any string Instant.parse rejects gives an empty string, so footers and
 * call lines show no time instead of failing.
 */
fun messageTime(iso: String): String =
    runCatching { Instant.parse(iso).atZone(ZoneId.systemDefault()).format(timeOnly) }
        .getOrDefault("")
