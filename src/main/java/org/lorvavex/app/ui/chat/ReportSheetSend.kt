/*
 * Sends a report from the report sheet and writes the outcome back into the sheet's state. A
 * channel id selects a channel report; otherwise a user or message report is sent, with an
 * optional block.
 */
package org.lorvavex.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelCodes
import org.lorvavex.app.data.channelCode
import org.lorvavex.app.data.reportChannel

/** Отправка жалобы на канал или сообщение (и блокировка пользователя, если выбрана). Код ошибки → понятное сообщение. */
internal suspend fun reportSheetSend(
    subject: String,
    channelId: String?,
    app: AppContainer,
    userId: String,
    messageId: String?,
    packId: String?,
    canBlock: Boolean,
    comment: MutableState<String>,
    reason: MutableState<ReportReason>,
    alsoBlock: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    onSent: () -> Unit,
    sent: MutableState<Boolean>,
    context: Context,
    reportFailed: String,
    failure: MutableState<String>,
) {
    val result = runCatching {
        // Blank parts are dropped. For example, subject "Spam" with comment "  " gives "Spam", and
        // two blank parts give null.
        val details = listOfNotNull(subject.ifBlank { null }, comment.value.trim().ifBlank { null })
            .joinToString("\n").ifBlank { null }
        if (channelId != null) {
            app.api.reportChannel(channelId, reason.value.code, details)
        } else {
            app.api.report(userId, reason.value.code, messageId, details, packId)
            // Runs only if report returned without throwing.
            if (canBlock && alsoBlock.value) app.api.block(userId)
        }
    }
    // Cleared before the outcome is checked, so both branches leave the sheet idle.
    sending.value = false
    // The failure text comes from the channel code mapping first, then the exception message, then
    // reportFailed.
    result.fold(
        onSuccess = { sent.value = true; onSent() },
        onFailure = { throwable ->
            failure.value = ChannelCodes.text(context, throwable.channelCode())
                ?: throwable.message ?: reportFailed
        },
    )
}
