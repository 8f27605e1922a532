/*
 * Builds one row of the message search results for the item at index in items, meant to be called
 * from a lazy list item. Tapping the row hands that message to onOpenChat. Index must be inside
 * items' bounds, since it is read directly.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.FalconColors

/**
 * Строка результата поиска сообщений: отправитель + сниппет содержимого,
 * разделитель снизу. Нажатие передаёт сообщение в [onOpenChat].
 */
internal class MessageSearchItemContent(
    private val items: List<Message>,
    private val onOpenChat: (Message) -> Unit,
    private val colors: FalconColors,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // remember keyed on message and onOpenChat keeps the same click lambda across
        // recompositions. Clickable comes before padding, so the padded area is tappable too.
        val rowModifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(message, onOpenChat) { { onOpenChat(message) } })
            .padding(horizontal = 16.dp, vertical = 12.dp)
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Falls back to the generic chat message label when there is no sender or no display
            // name.
            Text(
                text = message.sender?.displayName ?: stringResource(R.string.chat_message),
                color = colors.textPrimary,
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
            Spacer(Modifier.height(2.dp))
            // Missing content shows as an empty line. Long content is cut to two lines with an
            // ellipsis.
            Text(
                text = message.content ?: "",
                color = colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = TextStyle(fontSize = 14.sp),
            )
        }
        // Emitted after the Column, so it lands below the row as its sibling in the item.
        HorizontalDivider(thickness = 0.5.dp, color = colors.border)
    }
}
