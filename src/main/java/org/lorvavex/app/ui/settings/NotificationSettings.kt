package org.lorvavex.app.ui.settings

/** Every notification rule the client owns. */
data class NotificationSettings(
    val personal: NotificationKind = NotificationKind(),
    val groups: NotificationKind = NotificationKind(),
    val channels: NotificationKind = NotificationKind(),
    /** Whether muted chats count towards the app icon's badge. On by default. */
    val badgeMuted: Boolean = true,
    /** Whether received messages play a sound within the app. */
    val inAppSound: Boolean = true,
    /** Whether received messages vibrate within the app. */
    val inAppVibrate: Boolean = true,
    /** Whether messages drop in as a banner while the app is in front. */
    val inAppBanner: Boolean = true,
) {
    /**
     * Exhaustive over the enum, so a new kind won't compile until both this and with handle it.
     */
    fun of(kind: NotificationKindId): NotificationKind = when (kind) {
        NotificationKindId.Personal -> personal
        NotificationKindId.Groups -> groups
        NotificationKindId.Channels -> channels
    }

    /**
     * Returns a copy with only that kind replaced, e.g. with(Groups, x).of(Groups) == x; this
     * instance is unchanged.
     */
    fun with(kind: NotificationKindId, value: NotificationKind): NotificationSettings = when (kind) {
        NotificationKindId.Personal -> copy(personal = value)
        NotificationKindId.Groups -> copy(groups = value)
        NotificationKindId.Channels -> copy(channels = value)
    }
}
