/*
 * Draws the controls under a story, with a reply bar for someone else's story and a stats-and-menu
 * bar for the viewer's own story, and sends replies as chat messages. StoryReplyRow owns the reply
 * draft, focus and picker flags and reports them upward through callbacks; it does not store
 * reactions itself, but passes the chosen emoji to onReact and relies on the caller to feed it
 * back as myReaction. StoryHeartButton and StoryReactionPicker produce the reaction choices, and
 * StoryRoundButton supplies the tap-on-release button used by both bars. A sent reply runs
 * sendReply in a coroutine, which opens the author's personal chat, sends the text with a quote
 * line and reports success or failure through onNotice, which StoryNotice can display.
 */
package org.lorvavex.app.ui.stories.viewers

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.explain

/**
 * Traka ispod story-ja: za tuđu — odgovor + srce (drži za paletu
 * emoji-ja); za vlastitu — pregledi/reakcije + meni.
 */

private const val REACTION_HOLD_MS = 350L

/**
 * Holds the same string as the first entry of STORY_REACTIONS, so picking that entry and tapping
 * the heart set the same reaction value, and the heart button shows its filled icon for either.
 */
const val STORY_HEART = "\u2764\ufe0f"

/**
 * The list order is the left-to-right order of the picker, and every entry becomes one touch
 * target.
 */
val STORY_REACTIONS = listOf(
    "\u2764\ufe0f",
    "\ud83d\udd25",
    "\ud83d\ude02",
    "\ud83d\ude0d",
    "\ud83d\ude2e",
    "\ud83d\ude22",
    "\ud83d\udc4f",
    "\ud83d\ude4f",
)

/**
 * The draft survives recomposition but not a change of story, and any whitespace-only draft still
 * counts as activity without offering a send button. The parent must feed the value passed to
 * onReact back in as myReaction, since both the heart button and the picker decide between setting
 * and clearing from that argument alone.
 */
@Composable
/**
 * Red za odgovor na tuđu priču — poravnat uz desni rub; reakcije idu
 * kroz srce-dugme uz polje za odgovor.
 */
fun StoryReplyRow(
    app: AppContainer,
    authorId: String,
    story: Story?,
    reactionsAllowed: Boolean,
    myReaction: String?,
    onReact: (String?) -> Unit,
    onPickerChange: (Boolean) -> Unit,
    onActiveChange: (Boolean) -> Unit,
    onNotice: (String) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the story id, so moving to another story starts with an empty draft instead of
    // carrying the old text over.
    var reply by remember(story?.id) { mutableStateOf("") }
    var focused by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(false) }

    // Javlja roditelju je li traka aktivna (fokus, upisani tekst ili
    // otvorena paleta reakcija).
    LaunchedEffect(focused, reply.isNotEmpty(), picker) {
        onActiveChange(focused || reply.isNotEmpty() || picker)
    }
    // Reports the picker separately from the combined active flag, because the active flag is also
    // true for focus or typed text and cannot tell the caller whether the palette is open.
    LaunchedEffect(picker) { onPickerChange(picker) }

    Column(modifier = modifier, horizontalAlignment = Alignment.End) {
        AnimatedVisibility(
            visible = picker,
            modifier = Modifier.padding(end = 12.dp, bottom = 4.dp),
            enter = scaleIn(
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
                initialScale = 0.8f,
                transformOrigin = TransformOrigin(1f, 1f),
            ) + fadeIn(),
            exit = scaleOut(
                targetScale = 0.8f,
                transformOrigin = TransformOrigin(1f, 1f),
            ) + fadeOut(),
        ) {
            // The picker is shown only while picker is true; AnimatedVisibility removes it once
            // the exit animation ends, so reopening it composes it again and restarts its
            // auto-dismiss timer.
            StoryReactionPicker(
                selected = myReaction,
                onPick = { emoji ->
                    picker = false
                    // Isti emoji ponovno = poništi reakciju.
                    onReact(if (emoji == myReaction) null else emoji)
                },
                onDismiss = { picker = false },
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = reply,
                onValueChange = { reply = it.take(1_000) },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onFocusChanged { focused = it.isFocused }
                    .testTag("story.reply"),
                placeholder = { Text(stringResource(R.string.stories_reply_placeholder)) },
                maxLines = 4,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color.White.copy(alpha = 0.16f),
                    unfocusedContainerColor = Color.White.copy(alpha = 0.16f),
                    cursorColor = colors.accent,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )
            Spacer(Modifier.width(8.dp))
            // Uses isNotBlank, so a draft of only spaces shows the heart (or nothing) instead of a
            // send button, because sending would trim it to an empty message.
            if (reply.isNotBlank()) {
                StoryRoundButton(
                    onClick = {
                        val text = reply.trim()
                        reply = ""
                        scope.launch { sendReply(app, context, authorId, story, text, onNotice) }
                    },
                    description = stringResource(R.string.stories_reply_send),
                    testTag = "story.reply.send",
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.onAccent,
                    )
                }
            } else if (reactionsAllowed) {
                // Tap postavlja/miče srce, držanje otvara paletu emoji-ja.
                StoryHeartButton(
                    myReaction = myReaction,
                    onTap = { onReact(if (myReaction == null) STORY_HEART else null) },
                    onHold = { picker = true },
                )
            }
        }
    }
}

/**
 * Tap = srce uključi/isključi; držanje dulje od [REACTION_HOLD_MS]
 * otvara paletu. Čitači ekrana dobivaju isti tap kroz semantički
 * `onClick`.
 */
@Composable
private fun StoryHeartButton(myReaction: String?, onTap: () -> Unit, onHold: () -> Unit) {
    val colors = Falcon.colors
    val haptics = rememberHaptics()
    val desc = stringResource(
        if (myReaction == null) R.string.storyview_react else R.string.storyview_unreact,
    )
    // Keyed on myReaction, so the gesture loop restarts whenever the reaction changes and onTap
    // always uses the current reaction when deciding whether to set or clear.
    Box(
        modifier = Modifier
            .size(44.dp)
            .pointerInput(myReaction) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // A hold is only recognised when the finger is lifted, not while it is still
                    // down. A cancelled gesture returns null here and triggers neither action.
                    val up = waitForUpOrCancellation()
                    if (up != null) {
                        // Example: down at 1000 ms and up at 1300 ms is 300 ms, under 350, so it
                        // counts as a tap; up at 1400 ms is 400 ms and opens the palette with a
                        // long-press haptic. Only the tap path consumes the events.
                        if (up.uptimeMillis - down.uptimeMillis < REACTION_HOLD_MS) {
                            down.consume()
                            up.consume()
                            onTap()
                        } else {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            onHold()
                        }
                    }
                }
            }
            .clearAndSetSemantics {
                contentDescription = desc
                // Accessibility clicks only toggle the heart, because no semantic action opens the
                // palette.
                onClick(label = desc) { onTap(); true }
            }
            .testTag("story.react"),
        contentAlignment = Alignment.Center,
    ) {
        // A null reaction shows the outline heart and STORY_HEART shows the filled heart; any
        // other string is drawn directly as text at emoji size.
        when (myReaction) {
            null -> Icon(
                Icons.Filled.FavoriteBorder, null,
                modifier = Modifier.size(26.dp), tint = Color.White,
            )
            STORY_HEART -> Icon(
                Icons.Filled.Favorite, null,
                modifier = Modifier.size(26.dp), tint = colors.chatsMissed,
            )
            // Drugi emoji kao reakcija: prikaži njega.
            else -> Text(myReaction, style = TextStyle(fontSize = 24.sp))
        }
    }
}

@Composable
private fun StoryReactionPicker(selected: String?, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val colors = Falcon.colors
    val feedback = rememberHaptics()
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.62f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), CircleShape)
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .testTag("story.reactions"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (emoji in STORY_REACTIONS) {
            Box(
                modifier = Modifier
                    .size(width = 40.dp, height = 44.dp)
                    .pointerInput(emoji) {
                        // Odaziv na dodir, izbor na podizanje prsta.
                        awaitEachGesture {
                            // Consuming the down event and giving haptic feedback at once confirms
                            // the touch, but the emoji is picked only on release. If the gesture
                            // is cancelled, waitForUpOrCancellation returns null and nothing is
                            // picked.
                            awaitFirstDown(requireUnconsumed = false)
                                .also { it.consume() }
                            feedback.performHapticFeedback(HapticFeedbackType.VirtualKey)
                            waitForUpOrCancellation()?.also {
                                it.consume()
                                onPick(emoji)
                            }
                        }
                    }
                    .clearAndSetSemantics {
                        contentDescription = emoji
                        onClick { onPick(emoji); true }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The highlight circle is drawn first inside the Box, so the emoji text sits on
                // top of it, and it appears only for the entry equal to the current reaction.
                if (emoji == selected) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(colors.chatsGold.copy(alpha = 0.30f)),
                    )
                }
                Text(emoji, style = TextStyle(fontSize = 26.sp))
            }
        }
    }
    // Paleta se sama zatvori nakon 6 s.
    LaunchedEffect(Unit) {
        delay(6_000)
        onDismiss()
    }
}

/** Pregledi/reakcije i meni za vlastitu priču — bez odgovaranja. */
@Composable
fun StoryOwnRow(
    story: Story,
    reactionsAllowed: Boolean,
    onViewers: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
    menuModifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val haptics = rememberHaptics()
    // A null reaction count is treated as zero, so the reaction part of the chip is hidden rather
    // than showing an empty value.
    val reactions = story.reactionCount ?: 0
    // The accessibility label joins the title and the view count, for example the title followed
    // by ": 12" for 12 views, because the eye icon has no description of its own.
    val viewersLabel = stringResource(R.string.storyview_viewers_title) + ": " + story.viewCount.toString()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.5f))
                // Odaziv na dodir, akcija na podizanje prsta.
                .pointerInput(Unit) {
                    // Handles touch the same way as StoryRoundButton: haptic feedback on touch and
                    // onViewers only on a release that is not cancelled.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                            .also { it.consume() }
                        haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
                        waitForUpOrCancellation()?.also {
                            it.consume()
                            onViewers()
                        }
                    }
                }
                .padding(horizontal = 14.dp, vertical = 9.dp)
                // Spojeno podstablo: TalkBack čita jedan opisan element
                // s radnjom klika.
                .semantics(mergeDescendants = true) {
                    contentDescription = viewersLabel
                    onClick(label = viewersLabel) { onViewers(); true }
                }
                .testTag("story.views"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Visibility, null, modifier = Modifier.size(16.dp), tint = Color.White)
            Text(
                story.viewCount.toString(),
                color = Color.White,
                style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            // Reactions are shown only when they are allowed and their count is above zero; the
            // view count is always shown.
            if (reactionsAllowed && reactions > 0) {
                Spacer(Modifier.width(2.dp))
                Icon(Icons.Filled.Favorite, null, modifier = Modifier.size(16.dp), tint = colors.chatsGold)
                Text(
                    reactions.toString(),
                    color = Color.White,
                    style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
        // The weighted spacer takes all remaining width, pushing the menu button to the right edge
        // whatever the width of the stats chip.
        Spacer(Modifier.weight(1f))
        // menuModifier se primjenjuje samo na dugme menija.
        StoryRoundButton(
            onClick = onMenu,
            description = stringResource(R.string.storyview_more),
            testTag = "story.menu",
            filled = false,
            modifier = menuModifier,
        ) {
            Icon(Icons.Filled.MoreHoriz, null, tint = Color.White, modifier = Modifier.size(22.dp))
        }
    }
}

/**
 * Kružno dugme za trake preglednika: 48dp meta s krugom od 40dp,
 * ispunjenim accent gradijentom ili prozirno crnim.
 */
@Composable
private fun StoryRoundButton(
    onClick: () -> Unit,
    description: String,
    testTag: String,
    filled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val colors = Falcon.colors
    val haptics = rememberHaptics()
    // The caller's modifier comes first, then the fixed 48 dp size, so callers can position the
    // button but the touch area stays 48 dp with the 40 dp circle centred inside it.
    Box(
        modifier = modifier
            .size(48.dp)
            .pointerInput(onClick) {
                // Odaziv na dodir, akcija na podizanje prsta.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                        .also { it.consume() }
                    haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
                    waitForUpOrCancellation()?.also {
                        it.consume()
                        onClick()
                    }
                }
            }
            .clearAndSetSemantics {
                contentDescription = description
                onClick(label = description) { onClick(); true }
            }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .then(
                    if (filled) Modifier.background(colors.accentGradient)
                    else Modifier.background(Color.Black.copy(alpha = 0.5f)),
                ),
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}

@Composable
fun StoryNotice(text: String, modifier: Modifier = Modifier) {
    // Draws a short message as white text on a translucent black pill; it keeps no state and has
    // no timing, so the caller decides when to show or remove it.
    Text(
        text = text,
        modifier = modifier
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 16.dp, vertical = 9.dp),
        color = Color.White,
        style = TextStyle(fontSize = 14.sp),
    )
}

private suspend fun sendReply(
    app: AppContainer,
    context: Context,
    authorId: String,
    story: Story?,
    text: String,
    onNotice: (String) -> Unit,
) {
    // A null story, null content or content that is only whitespace all produce an empty quote,
    // which selects the plain quote string instead of the caption format below.
    val quote = story?.content?.trim().orEmpty()
    // Any exception from either call, other than cancellation, becomes the failure notice. The success notice appears only
    // after sendMessage returns.
    app.runCatching {
        val chat = api.personalChat(authorId)
        socket.sendMessage(
            chatId = chat.id,
            content = text,
            quote = if (quote.isEmpty()) {
                context.getString(R.string.stories_quote)
            } else {
                context.getString(R.string.stories_quote_caption, quote)
            },
        )
    }.onSuccess {
        onNotice(context.getString(R.string.stories_reply_sent))
    }.onFailure {
        // Cancellation is rethrown instead of being shown as a failure notice, so leaving the
        // screen mid-send ends the coroutine quietly.
        if (it is CancellationException) throw it
        onNotice(it.explain(context, R.string.stories_reply_failed))
    }
}

/** Send a reply to [story]. */
internal suspend fun sendStoryReply(
    app: AppContainer,
    context: Context,
    authorId: String,
    story: Story,
    text: String,
    onNotice: (String) -> Unit,
) {
    sendReply(app, context, authorId, story, text, onNotice)
}
