/*
 * Shows one alert whose body depends on the chat kind. For a group, the body is built during
 * composition from the message's read marks through memberName. For a personal chat, it is fetched
 * once per message id and produced as text. In a group readTime stays null and is not used.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.ReadTimeResponse
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.text

/**
 * "Read by" on my own [message] in a group: the members its read marks name. "Read time" in a
 * personal chat: when the peer read it, as the server tells.
 */
@Composable
internal fun ReadInfoDialog(
    app: AppContainer,
    message: Message,
    isGroup: Boolean,
    memberName: (String) -> String?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Starts as null, so the personal-chat alert has no body until the request answers or fails.
    val readTime by produceState<String?>(null, message.id) {
        if (!isGroup) value = runCatching {
            val answer = app.api.json.decodeFromString(ReadTimeResponse.serializer(), app.api.raw("GET", "/messages/${message.id}/read-time"))
            val at = Dates.parse(answer.readAt)
            // Unread takes precedence. A read answer with a parsable time shows the date and time,
            // and one without a usable time shows the plain read text.
            when {
                !answer.read -> context.getString(R.string.chat_read_not_yet)
                at != null -> context.getString(R.string.chat_read_at, Dates.shortDate(at), Dates.time(at))
                else -> context.getString(R.string.chat_read)
            }
        }.getOrElse { Failure(it, R.string.common_failed_check_connection).text(context) }
    }
    // The sender's own mark is dropped, and so is any reader that memberName cannot name. An empty
    // list falls back to the nobody text below.
    val readers = message.readBy.filter { it.userId != message.senderId }.mapNotNull { memberName(it.userId) }
    FalconAlert(
        title = stringResource(if (isGroup) R.string.chat_readers else R.string.chat_read_time),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("chat.readInfo"),
        message = if (isGroup) readers.joinToString("\n").ifEmpty { stringResource(R.string.chat_read_nobody) } else readTime,
    )
}
