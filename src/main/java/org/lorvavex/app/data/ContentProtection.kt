package org.lorvavex.app.data

// ---------------- Content protection ----------------
//
// `protect_content` (message-level) and the channel/group flag mark a message as protected.
// Admins are exempt on channels/groups and the sender bypasses their own message-level flag.
// These are pure functions.

object ContentProtection {

    /** Whether [me] is an admin of [chat] (admins are exempt from chat-level protection). */
    fun amAdmin(chat: Chat?, me: String?): Boolean {
        if (chat == null || me.isNullOrEmpty()) return false
        // Only the first member entry for me counts, and only the exact role "admin" is exempt.
        return chat.members.firstOrNull { it.userId == me }?.role == "admin"
    }

    /** Whether the chat-level protect flag applies to me — set on the channel/group and I'm not an admin. */
    fun chatProtected(chat: Chat?, me: String?): Boolean {
        return chat != null && chat.protectContent && !amAdmin(chat, me)
    }

    /** Whether [message] is protected in [chat]. The sender always bypasses their own
     *  message-level flag; the chat-level flag still applies (unless admin). */
    fun isProtected(message: Message, chat: Chat?, me: String?): Boolean {
        // This returns before either flag is read, so the sender's own messages are never
        // protected here, even in a protected chat.
        if (!me.isNullOrEmpty() && message.senderId == me) return false
        return message.protectContent || chatProtected(chat, me)
    }

    /** Which container is protecting [message], or null if it isn't protected. A message-level flag
     *  wins over the chat-level one. */
    fun protectedIn(message: Message, chat: Chat?, me: String?): ProtectedIn? {
        if (!isProtected(message, chat, me)) return null
        if (message.protectContent) return ProtectedIn.Message
        // Reaching here means a non-null chat carries the flag; every type other than "group"
        // reports Channel.
        return if (chat?.type == "group") ProtectedIn.Group else ProtectedIn.Channel
    }

    /** Whether a channel post's preview must be suppressed: the channel-level flag or the post's own flag. */
    fun previewProtected(channelProtect: Boolean, post: Message): Boolean = channelProtect || post.protectContent
}
