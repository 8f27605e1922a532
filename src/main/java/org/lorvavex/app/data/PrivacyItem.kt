package org.lorvavex.app.data

/**
 * The editable privacy items, each with its settings key and default value.
 *
 * Most default to "everybody"; `Phone` defaults to "nobody". `PhoneSearch` and
 * `Messages` can't take "nobody", which [allowsNobody] captures.
 */
enum class PrivacyItem(val key: String, val default: String) {
    /**
     * Keys must stay unique, since of() returns the first entry in declaration order.
     */
    Phone("phone", "nobody"),
    PhoneSearch("phoneSearch", "everybody"),
    LastSeen("lastSeen", "everybody"),
    ReadTime("readTime", "everybody"),
    Photo("photo", "everybody"),
    Bio("bio", "everybody"),
    Birthday("birthday", "everybody"),
    Forwards("forwards", "everybody"),
    Calls("calls", "everybody"),
    P2P("p2p", "everybody"),
    Voice("voice", "everybody"),
    Messages("messages", "everybody"),
    Invites("invites", "everybody");

    /** Whether this setting accepts "nobody". */
    val allowsNobody: Boolean get() = this != PhoneSearch && this != Messages

    companion object {
        /**
         * Matches the settings key, not the enum name; an unknown or differently cased key gives
         * null.
         */
        fun of(key: String): PrivacyItem? = entries.firstOrNull { it.key == key }
    }
}
