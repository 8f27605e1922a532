package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.pressAlpha

// Content of the latest-post card: avatar, channel name with a posts badge, post time and a
// two-line preview. Tapping it plays a haptic tap and opens the post.
@Composable
internal fun LatestPostCardContent(
    modifier: Modifier,
    interactionSource: MutableInteractionSource,
    openLabel: String,
    haptics: HapticFeedback,
    onOpen: () -> Unit,
    chat: Chat,
    message: Message,
    context: Context,
    colors: FalconColors
) {
    // Clickable sits before goldChrome and padding so the whole card, padding included, takes the
    // tap. Indication is null because pressAlpha, fed the same interaction source, supplies the
    // press feedback.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = openLabel,
                role = Role.Button,
                onClick = remember(haptics, onOpen) {
                    {
                        // The haptic tap plays before onOpen runs, so it is felt before the post
                        // opens.
                        FalconHaptics.tap(haptics)
                        onOpen()
                    }
                }
            )
            .pressAlpha(interactionSource)
            .goldChrome(RoundedCornerShape(18.dp), 6.dp)
            .padding(12.dp)
            .testTag("channel.lastPost"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null channel name falls back to an empty string here and in the title.
        Avatar(chat.id, chat.name ?: "", chat.avatar, 52.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This inner row takes the width the timestamp leaves, so the timestamp keeps its
                // full size and the name is what shrinks.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // fill = false lets the name shrink and ellipsize while the badge stays right
                    // beside it. A short name does not push the badge to the far end.
                    Text(
                        chat.name ?: "",
                        Modifier.weight(1f, fill = false),
                        color = colors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold)
                    )
                    Spacer(Modifier.width(8.dp))
                    // The badge never wraps; with maxLines 1 it stays a single pill even when
                    // space is tight.
                    Text(
                        stringResource(R.string.chinfo_posts_badge),
                        Modifier
                            .border(1.dp, colors.chatsGold.copy(alpha = 0.6f), CircleShape)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        color = colors.chatsGoldText,
                        softWrap = false,
                        maxLines = 1,
                        style = FalconType.caption2.copy(
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.4.sp
                        )
                    )
                }
                // The timestamp has no weight and no ellipsis, so it is always measured at its
                // natural width first.
                Text(
                    channelPostStamp(context.resources, message.createdAt),
                    Modifier.padding(start = 8.dp),
                    color = colors.textTertiary,
                    maxLines = 1,
                    style = FalconType.caption1
                )
            }
            Spacer(Modifier.height(3.dp))
            // The preview is capped at two lines and ellipsized.
            Text(
                preview(message, context.resources),
                color = colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = FalconType.subheadline.copy(fontSize = 14.sp, lineHeight = 19.sp)
            )
        }
    }
}

private fun readPrimaryFlag(s: State<Boolean>): Boolean { return s.value }

private fun setChatState(s: MutableState<Chat>, chat: Chat) { s.value = chat }

private fun setTitleState(s: MutableState<String>, title: String) { s.value = title }

private fun setSubtitleState(s: MutableState<String>, subtitle: String) { s.value = subtitle }

private fun setLinkState(s: MutableState<LinkState>, link: LinkState) { s.value = link }

internal fun setLatestMessageState(s: MutableState<Message>, message: Message) { s.value = message }

private fun readSecondFlag(s: State<Boolean>): Boolean { return s.value }

private fun readFirstFlag(page: State<Boolean>): Boolean { return page.value }

private fun readFirstFloat(offset: State<Float>): Float { return offset.value }
