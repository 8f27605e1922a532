package org.lorvavex.app.ui.bots

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.lorvavex.app.data.BotCommand

/** Содержимое строки списка команд в листе: команда по индексу. */
internal fun BotCommandsSheetItem(
    items: List<BotCommand>,
    onPick: (BotCommand) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val command = items[i]
    BotCommandRow(command, onPick)
}
