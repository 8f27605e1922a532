/*
 * Small bot pieces used by other screens: a badge, an alert for a bot's callback answer, and one
 * row of a command list. Each reads its colors from Falcon and keeps no state of its own; taps and
 * dismissal leave only through the callbacks.
 */
package org.lorvavex.app.ui.bots

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotCallbackAnswer
import org.lorvavex.app.data.BotCommand
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.FalconAlert

/** The small "bot" pill shown after a bot's name. */
@Composable
fun BotBadge(modifier: Modifier = Modifier) {
    val c = Falcon.colors
    Text(
        stringResource(R.string.bot_badge),
        modifier
            .background(c.accent.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = c.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A bot's callback [answer] shown as an alert under the bot's name, or [botName] when the answer
 * names none. */
@Composable
fun BotAlertDialog(answer: BotCallbackAnswer, botName: String?, onDismiss: () -> Unit) {
    // The answer's own bot name wins over botName; when both are null the title is empty, and a
    // null answer text gives an empty message.
    FalconAlert(
        title = answer.botName ?: botName.orEmpty(),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("bot.alert"),
        message = answer.text.orEmpty(),
    )
}

/** One line of a bot's command list: "/command" over its description; a tap picks it. */
@Composable
fun BotCommandRow(command: BotCommand, onPick: (BotCommand) -> Unit) {
    val c = Falcon.colors
    // The whole column is one tap target, and the click sits before the padding, so a tap on the
    // padded area also picks the command.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onPick(command) }
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("bot.command.${command.command}"),
    ) {
        // The slash is added here, so command.command is used without it, as it also is in the
        // test tag.
        Text("/${command.command}", style = FalconType.body, color = c.textPrimary)
        // A blank description draws no second line, leaving the row one line high.
        if (command.description.isNotBlank()) {
            Text(command.description, style = FalconType.footnote, color = c.textSecondary)
        }
    }
}
