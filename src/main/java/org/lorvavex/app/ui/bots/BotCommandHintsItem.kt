package org.lorvavex.app.ui.bots

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.lorvavex.app.data.BotCommand

/** Содержимое строки списка подсказок: команда по индексу. */
internal fun BotCommandHintsItem(
    items: List<BotCommand>,
    onPick: (BotCommand) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val command = items[i]
    BotCommandRow(command, onPick)
}
