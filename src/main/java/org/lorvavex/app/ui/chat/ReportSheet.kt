/*
 * Keeps the chosen reason, the comment, the block switch and the sending status as local state in
 * a bottom sheet. The send button hands these states and the target ids to reportSheetSend in a
 * coroutine. Closing after success goes through the sent flag and an effect, not from inside that
 * coroutine. The scope comes from rememberCoroutineScope, so a send in flight is cancelled if the
 * sheet leaves composition.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Falcon

/**
 * Reports [userId] (named [name]), or one of their messages when [messageId] is given, a channel
 * when [chatId] is given, or a sticker set by [stickerSetId]: a reason, an optional comment and,
 * for a person, blocking them too. [subject] heads the details sent. Sending calls [onSent] and
 * closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportSheet(
    app: AppContainer,
    userId: String,
    name: String,
    messageId: String? = null,
    canBlock: Boolean = true,
    subject: String = "",
    chatId: String? = null,
    stickerSetId: String? = null,
    onDismiss: () -> Unit,
    onSent: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Spam is preselected, so sending without touching the list reports spam.
    val reason = remember { mutableStateOf(ReportReason.Spam) }
    val comment = remember { mutableStateOf("") }
    val alsoBlock = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    // An empty string means there is no error to show.
    val failure = remember { mutableStateOf("") }
    // Resolved here because stringResource works only during composition, not inside the send
    // coroutine.
    val reportFailed = stringResource(R.string.report_failed)
    // Channel reports never offer blocking, even when canBlock is true.
    val blockable = canBlock && chatId == null
    // Dismissal runs here, in the composition after sent turns true. onDismiss is also what the
    // sheet's own close gesture calls.
    LaunchedEffect(sent.value) { if (sent.value) onDismiss() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Falcon.colors.surface) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("report.sheet"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                stringResource(R.string.report_title, name),
                color = Falcon.colors.textPrimary,
                style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            // One row per reason, in enum order. Both the row and its radio select the reason, and
            // the test tag uses the reason's code.
            ReportReason.entries.forEach { r ->
                Row(
                    Modifier.fillMaxWidth().clickable { reason.value = r }.testTag("report.reason.${r.code}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = reason.value == r, onClick = { reason.value = r })
                    Text(stringResource(r.title), color = Falcon.colors.textPrimary)
                }
            }
            OutlinedTextField(
                comment.value,
                { comment.value = it },
                Modifier.fillMaxWidth().testTag("report.comment"),
                placeholder = { Text(stringResource(R.string.report_comment_hint)) },
            )
            // Hidden when blocking is not offered. For a sheet opened that way, alsoBlock stays at
            // its false default.
            if (blockable) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.report_also_block), Modifier.weight(1f), color = Falcon.colors.textPrimary)
                    Switch(alsoBlock.value, { alsoBlock.value = it })
                }
            }
            // An earlier failure text stays until the next send clears it.
            if (failure.value.isNotEmpty()) Text(failure.value, color = Falcon.colors.danger)
            // Setting sending disables the button at once, so a double tap cannot launch two
            // reports. The old failure line is cleared before the new attempt.
            Button(
                onClick = {
                    sending.value = true
                    failure.value = ""
                    scope.launch {
                        // Receives the state holders themselves rather than their values, together
                        // with the failure text resolved during composition.
                        reportSheetSend(
                            subject, chatId, app, userId, messageId, stickerSetId, blockable, comment, reason,
                            alsoBlock, sending, onSent, sent, context, reportFailed, failure,
                        )
                    }
                },
                enabled = !sending.value,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("report.send"),
            ) { Text(stringResource(R.string.report_send)) }
        }
    }
}
