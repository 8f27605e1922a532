/*
 * Draws the two kinds of bot keyboard as rows of equal-width keys. Inline buttons are parsed from
 * a message's markup, and the reply keyboard arrives ready-made. Both draw through BotKey, which
 * shows a label, or a small spinner while busy, and ignores taps while busy. Inline taps go to the
 * bot chat state, which also reports which buttons of the message are pending. Reply keys only
 * hand back their label.
 */
package org.lorvavex.app.ui.bots

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.BotKeyboard
import org.lorvavex.app.data.BotMarkup
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.parseBotMarkup
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

/** A bot message's inline buttons, under its bubble; a tap goes to [BotChatState.press], a pending press spins. */
@Composable
fun BotInlineButtons(message: Message, bot: BotChatState, note: (String) -> Unit) {
    // Only inline markup draws anything. A message with no markup, or markup that parses to
    // another kind, returns here and emits nothing.
    val rows = (parseBotMarkup(message.markup) as? BotMarkup.Inline)?.rows ?: return
    // A button spins while its id is in this set, and BotKey disables its click meanwhile, so a
    // second tap on a pending button does nothing.
    val pending = bot.pendingFor(message.id)
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { button ->
                    BotKey(button.text, button.id in pending, Modifier.weight(1f).testTag("bot.button.${button.id}")) {
                        bot.press(message, button, note)
                    }
                }
            }
        }
    }
}

/** The bot's reply keyboard under the chat; a tap hands the key's label to [onPick] to be sent. */
@Composable
fun BotReplyKeyboard(keyboard: BotKeyboard, onPick: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Falcon.colors.surfaceSecondary).padding(6.dp).testTag("bot.keyboard"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        keyboard.rows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Reply keys are never shown busy. The test tag carries the raw label, so two keys
                // with the same label share one tag.
                row.forEach { label -> BotKey(label, false, Modifier.weight(1f).testTag("bot.keyboard.$label")) { onPick(label) } }
            }
        }
    }
}

@Composable
private fun BotKey(label: String, busy: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = Falcon.colors
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(c.accent.copy(alpha = 0.15f))
            .clickable(enabled = !busy, onClick = onClick).padding(horizontal = 8.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Busy swaps the label for a 16dp spinner; otherwise a long label is cut to one line with
        // an ellipsis.
        if (busy) CircularProgressIndicator(Modifier.size(16.dp), color = c.accent, strokeWidth = 2.dp)
        else Text(label, color = c.accent, style = FalconType.subheadline, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
