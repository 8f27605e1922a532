/*
 * Renders one message search hit as a tappable ListCard, forwarding taps to onClick. It first
 * builds the subtitle string from the sender's display name and preview(message, resources). It
 * then lays out an avatar beside a column holding a title-and-time row above that subtitle. Colors
 * come from Falcon.colors, and strings come from the current context's resources.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.ListCard

/**
 * Search-messages result: a card with the sender's avatar, the chat title + the message's time, and a
 * "Sender: preview" / preview line.
 */
@Composable
fun FoundMessageRow(
    message: Message,
    chatTitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    // The same Resources object feeds both preview() and chatRowStamp(), so the preview and the
    // timestamp are built from one resource set.
    val resources = context.resources
    val sender = message.sender
    // A null sender or a null displayName both collapse to an empty name, which drops the "Name: "
    // prefix below.
    val senderName = sender?.displayName ?: ""
    // For example, sender "Kim" with preview "Hi" gives "Kim: Hi", while no sender name gives just
    // "Hi".
    val subtitle = if (senderName.isEmpty()) preview(message, resources) else "$senderName: ${preview(message, resources)}"
    ListCard(
        onClick,
        PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        modifier,
    ) {
        CapFontScale(1.94f) {
            Row(Modifier.weight(1f), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                // Without a sender, Avatar receives an empty id, the empty name and a null path.
                Avatar(
                    id = message.sender?.id ?: "",
                    name = senderName,
                    path = message.sender?.avatar,
                    size = 50.dp,
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With fill = false, the title keeps its natural width and only shrinks
                        // and ellipsizes when the time needs the space.
                        Text(
                            chatTitle,
                            Modifier.weight(1f, fill = false),
                            color = c.chatsText,
                            style = FalconType.callout.copy(fontWeight = FontWeight.SemiBold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Flexible gap, then a fixed 6dp before the time.
                        Spacer(Modifier.weight(1f))
                        Spacer(Modifier.width(6.dp))
                        // The "tnum" font feature requests equal-width digits, so stamps of the
                        // same format line up from row to row.
                        Text(
                            chatRowStamp(resources, message.createdAt),
                            color = c.chatsTextSecondary,
                            style = FalconType.footnote.copy(fontFeatureSettings = "tnum"),
                            maxLines = 1,
                        )
                    }
                    // The subtitle may wrap to a second line and is ellipsized past that.
                    Text(
                        subtitle,
                        color = c.chatsTextSecondary,
                        style = FalconType.subheadline,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
