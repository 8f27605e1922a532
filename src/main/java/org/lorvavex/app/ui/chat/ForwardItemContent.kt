/*
 * Renders one row of the forward-target list: an avatar and a title of up to two lines for the
 * chat at the given index, with a divider below. Clicking the row runs a ForwardBatchSender built
 * from this instance's batch, app, callback and shared sent flag. The sender sets that flag first,
 * so every row of this instance disables itself once any row is clicked. When myId holds null, an
 * empty string is passed to peer, title and avatarUrl.
 */
package org.lorvavex.app.ui.chat

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.avatarUrl
import org.lorvavex.app.data.peer
import org.lorvavex.app.data.title
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.Avatar

/** One forward-target chat row: avatar and title, clickable until the batch has been sent. */
internal class ForwardItemContent(
    private val items: List<Chat>,
    private val batch: List<Message>,
    private val app: AppContainer,
    private val onDone: (String) -> Unit,
    private val colors: FalconColors,
    private val sent: MutableState<Boolean>,
    private val resources: Resources,
    private val myId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val chat = items[index]
        val enabled = !sent.value
        // The sender is rebuilt only when batch, app, chat or onDone change.
        val send = remember(batch, app, chat, onDone) { ForwardBatchSender(batch, onDone, chat, sent, app) }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = send)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val peer = chat.peer(myId.value ?: "")
            // If peer returns null, the chat id serves as the avatar id instead.
            Avatar(
                id = peer?.id ?: chat.id,
                name = chat.title(myId.value ?: "", resources),
                path = chat.avatarUrl(myId.value ?: ""),
                size = 44.dp,
            )
            Text(chat.title(myId.value ?: "", resources), color = colors.textPrimary, overflow = TextOverflow.Ellipsis, maxLines = 2, style = TextStyle(fontSize = 16.sp))
        }
        // The divider sits outside the Row, so it is not part of the clickable area.
        HorizontalDivider(thickness = 0.5.dp, color = colors.border)
    }
}
