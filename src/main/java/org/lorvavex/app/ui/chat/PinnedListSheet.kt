/*
 * Shows pinned messages in a modal bottom sheet, with one preview row for each PinnedMessage, each
 * wrapped in a SwipeRevealRow. The swipe row gets a single unpin action only when canUnpin is
 * true. Tapping a row calls onOpen and then onDismiss, so opening a message also closes the sheet.
 * The back key, the close button and the sheet's own dismiss request all end in onDismiss, so the
 * caller decides when the sheet leaves composition. PinnedRow builds each row from chatListStamp
 * and messageSummary.
 */
package org.lorvavex.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.PinnedMessage
import org.lorvavex.app.data.chatListStamp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow
import org.lorvavex.app.ui.common.closeOpenSwipeRow
import org.lorvavex.app.ui.common.dismissSwipeRowsOnScroll

/**
 * The pinned-messages sheet: each row a short preview that opens the message.
 * When [canUnpin] is set, a row can be swiped to unpin it.
 */
@Composable
fun PinnedListSheet(
    pinned: List<PinnedMessage>,
    myId: String?,
    canUnpin: Boolean,
    onOpen: (Message) -> Unit,
    onUnpin: (Message) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // Back first closes an open swipe row, then the sheet.
    BackHandler {
        // closeOpenSwipeRow reports whether it closed a row; onDismiss runs only when it returns
        // false, so one back press never does both.
        if (!closeOpenSwipeRow()) onDismiss()
    }
    // The sheet does not hide itself; the caller must stop showing it when onDismissRequest fires,
    // such as after a drag down or a scrim tap.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surface) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.chat_pinned_title), Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
                )
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.action_close), color = colors.accent)
                }
            }
            Spacer(Modifier.height(6.dp))
            // The padding comes before clip and background, so the rounded panel sits inset from
            // the sheet edges. heightIn caps the list at 420dp, and longer lists scroll inside
            // that box.
            LazyColumn(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp)
                    .heightIn(max = 420.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.surfaceSecondary)
                    .dismissSwipeRowsOnScroll(),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                // Keying by id keeps each row's swipe state with its message when the list
                // changes. Compose throws if two pinned entries share an id.
                items(pinned, key = { it.id }) { p ->
                    val msg = p.message
                    // When canUnpin is false, the row is still wrapped in SwipeRevealRow; only the
                    // action list differs.
                    val actions = if (canUnpin) {
                        listOf(
                            SwipeAction(
                                title = stringResource(R.string.chat_unpin),
                                icon = Icons.Outlined.PushPin,
                                color = colors.danger,
                                onClick = { onUnpin(msg) },
                            )
                        )
                    } else {
                        emptyList()
                    }
                    SwipeRevealRow(actions = actions) {
                        // The stamp is formatted here, with the Context read once at the top of
                        // the sheet, rather than inside PinnedRow.
                        PinnedRow(
                            message = msg,
                            myId = myId,
                            stamp = chatListStamp(context, msg.createdAt),
                            onClick = { onOpen(msg); onDismiss() },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PinnedRow(message: Message, myId: String?, stamp: String, onClick: () -> Unit) {
    val colors = Falcon.colors
    // A null myId never matches, so every row then shows the sender's name instead of the "you"
    // label.
    val isMe = myId != null && message.senderId == myId
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceSecondary)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 3.dp)
            .testTag("pinned.row"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is a fixed 3 by 34 dp accent bar marking the row as a quoted message.
        Box(modifier = Modifier.width(3.dp).height(34.dp).clip(RoundedCornerShape(2.dp)).background(colors.accent))
        Column(Modifier.weight(1f).padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A message without a sender still gets this line, but with empty text, so row heights
            // stay the same.
            Text(
                text = if (isMe) stringResource(R.string.chat_you) else (message.sender?.displayName ?: ""),
                color = colors.accentLight,
                style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // myId is passed on so the summary can treat the user's own messages differently; the
            // summary is capped at two lines.
            Text(
                text = messageSummary(message, myId),
                color = colors.textPrimary, style = TextStyle(fontSize = 14.sp),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        // The stamp is measured before the weighted column, so a long stamp narrows the preview
        // text rather than being cut off itself.
        Text(stamp, color = colors.textTertiary, style = TextStyle(fontSize = 11.sp), maxLines = 1)
    }
}
