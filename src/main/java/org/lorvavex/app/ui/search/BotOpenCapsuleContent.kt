package org.lorvavex.app.ui.search

import androidx.compose.runtime.Composable

import org.lorvavex.app.data.BotOpen
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.UserPresence

// Composable content that shows the bot-open capsule; the click lambda is remembered per (onBotOpen, open).
internal fun botOpenCapsuleContent(
    open: BotOpen,
    presence: UserPresence?,
    titleOf: (Chat) -> String,
    chat: Chat,
    onBotOpen: (BotOpen) -> Unit,
): @Composable () -> Unit = {
    BotOpenCapsule(
        open = open,
        username = presence?.username.orEmpty(),
        botName = titleOf(chat),
        onClick = { onBotOpen(open) },
    )
}
