package org.lorvavex.app.ui.chat

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.Falcon

@Composable
private fun Footer(message: Message, mine: Boolean, onFeed: Boolean, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    val bc = bubbleColors()

    // В ленте — textTertiary на почти сплошной подложке (0.85);
    // иначе цвета бабла: свой — outgoingText, чужой — meta.
    val tint = when {
        onFeed -> colors.textTertiary
        // Time is at 0.75 alpha, a little stronger than the edited label at 0.65.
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
            Text(
                stringResource(R.string.chat_edited),
                color = if (mine && !onFeed) bc.outgoingText.copy(alpha = 0.65f) else bc.meta,
                style = TextStyle(fontSize = 11.sp)
            )
        }
        Text(
            messageTime(message.createdAt),
            color = tint,
            style = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        )
        // Delivery state is shown only for own messages.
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
    // notSent is tested before pending, so a message with both flags shows the error icon.
    when {
        // The error icon is always danger-coloured, ignoring the feed tint.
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
            // Only readers other than the sender count, so the sender's own readBy entry never
            // switches to the read icon; an empty readBy shows a plain check.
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
 * Mirrors Footer's items under the same conditions: edited label, monospace time, and a mark only
 * when mine.
 */
@Composable
private fun footerReserve(message: Message, mine: Boolean) = buildAnnotatedString {
    append("  ") // воздух между текстом и футером
    if (message.isEdited) {
        append(stringResource(R.string.chat_edited)); append(' ')
    }
    // Same monospace family as the time in Footer, so both render the time string at the same
    // width per character.
    withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) {
        append(messageTime(message.createdAt))
    }
    if (mine) append("\u00A0\u00A0✓") // NBSP — чтобы пробелы не схлопнулись
}
