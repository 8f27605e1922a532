/*
 * Shows the bot commands matching the typed word as a list capped at 220dp, and passes the tapped
 * command to a callback. The list's key, content type and row content are each built by a small
 * function object that looks up a command by its index. All three read the same list that gives
 * the item count, so they must be handed that same list.
 */
package org.lorvavex.app.ui.bots

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.BotCommand

/** The bot's [commands] that match the `/` word being typed, above the composer; a tap picks one. */
@Composable
fun BotCommandHints(commands: List<BotCommand>, onPick: (BotCommand) -> Unit) {
    // The list grows with its commands up to 220dp and scrolls once there are more.
    LazyColumn(Modifier.heightIn(max = 220.dp).testTag("chat.bot.hints")) {
        items(
            commands.size,
            key = BotCommandHintsKeyed({ it.command }, commands),
            contentType = BotCommandHintsContentType(BotCommandHintsDefaultKey, commands),
            itemContent = BotCommandHintsItem(commands, onPick),
        )
    }
}

/** Содержимое строки списка подсказок: команда по индексу. */
internal fun BotCommandHintsItem(
    items: List<BotCommand>,
    onPick: (BotCommand) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val command = items[i]
    BotCommandRow(command, onPick)
}

/**
 * Keys each row by the value the given function picks from its command, which is the command
 * string as called above.
 */
class BotCommandHintsKeyed(private val key: (BotCommand) -> Any, private val items: List<BotCommand>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}

class BotCommandHintsContentType(private val contentType: (BotCommand) -> Any?, private val items: List<BotCommand>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}

/**
 * Returns null for every item, so when it is used as the content-type function, all hint rows
 * share one content type.
 */
object BotCommandHintsDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
