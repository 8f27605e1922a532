package org.lorvavex.app.ui.bots

import org.lorvavex.app.data.BotAddLink
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.data.UserLink

/**
 * Where a resolved user link opens.
 */
sealed interface UserLinkTarget {
    /** A bot's Mini App, described by [link]. */
    data class MiniApp(val link: UserLink) : UserLinkTarget

    /** A user or bot profile. */
    data class Profile(val userId: String) : UserLinkTarget

    /** A chat. */
    data class Chat(val chatId: String) : UserLinkTarget

    /** A link that leads nowhere. */
    data object Dead : UserLinkTarget

    /** A public channel, described by [card]. */
    data class PublicChannel(val card: PublicChannelCard) : UserLinkTarget

    /** Adds the bot [botId] to a chat as described by [link]. */
    data class AddToChat(val botId: String, val link: BotAddLink) : UserLinkTarget

    /** The link could not be opened; [text] describes why. */
    data class Failed(val text: String) : UserLinkTarget
}
