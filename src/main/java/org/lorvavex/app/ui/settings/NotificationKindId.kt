package org.lorvavex.app.ui.settings

/** The three kinds of chat a conversation can be. */
enum class NotificationKindId(val id: String) {
    Personal("personal"),
    Groups("groups"),
    Channels("channels");

    companion object {
        /**
         * An unknown id falls back to Personal rather than failing; matching is exact and
         * case-sensitive.
         */
        fun of(id: String) = entries.firstOrNull { it.id == id } ?: Personal

        /** The rule a conversation of [type] answers to; anything but a group or channel is personal. */
        fun ofChatType(type: String?) = when (type) {
            "group" -> Groups
            "channel" -> Channels
            else -> Personal
        }
    }
}
