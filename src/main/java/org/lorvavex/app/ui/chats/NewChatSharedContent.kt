package org.lorvavex.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar

// Shared content for the new chat screen: the saved messages avatar and the bot badge.
internal object NewChatSharedContent {
    /**
     * The token is fixed and the url null, so only the resource title varies, with the locale.
     */
    val savedMessagesAvatar: @Composable () -> Unit = {
        Avatar(
            id = "favorites",
            name = stringResource(R.string.newchat_saved_title),
            path = null,
            size = 50.dp,
            isFavorites = true,
        )
    }

    /**
     * Takes no inputs, so one shared instance serves every use.
     */
    val botBadge: @Composable () -> Unit = { BotBadge() }
}
