/*
 * Holds the navigation route strings for Settings. The constants name fixed screens, and the
 * functions add one argument to a base path: a privacy key, a notification kind or a bot id.
 */
package org.lorvavex.app.ui.settings

/** Navigation route strings for Settings. */
object SettingsRoutes {
    const val EDIT_PROFILE = "edit-profile"
    const val CHANGE_USERNAME = "change-username"
    const val PHONE = "phone"
    const val ENERGY = "energy"
    const val STICKERS_SETTINGS = "stickers-settings"
    const val ACCOUNTS = "accounts"
    const val DEVICES = "devices"
    const val PRIVACY = "privacy"
    /**
     * The key is placed into the path as given, so privacy("calls") yields "privacy/calls".
     */
    fun privacy(key: String) = "privacy/$key"
    const val BLOCKED = "blocked"
    const val DATA_SETTINGS = "data-settings"
    const val STORAGE = "storage"
    const val NOTIFICATIONS = "notifications"
    fun notifications(kind: String) = "notifications/$kind"
    // Route pattern; [notificationSound] builds the concrete route.
    const val NOTIFICATION_SOUND = "notifications/{kind}/sound"
    /**
     * For kind "message" this yields "notifications/message/sound", which the NOTIFICATION_SOUND
     * pattern matches with {kind} bound to "message".
     */
    fun notificationSound(kind: String) = "notifications/$kind/sound"
    const val BUBBLE_CORNERS = "bubble-corners"
    const val APP_ICON = "app-icon"
    const val APPEARANCE = "appearance"
    const val NIGHT_MODE = "night-mode"
    const val PROFILE_STORIES = "profile-stories"
    const val CALL_QUALITY = "call-quality"
    const val CALL_CONNECTION = "call-connection"
    const val LANGUAGE = "language"
    const val MINI_APPS = "mini-apps"
    const val MY_BOTS = "my-bots"
    /**
     * This route starts with "my-bots/", while myBot uses the singular "my-bot/" prefix, so
     * myBot("new") gives "my-bot/new" and never equals this route.
     */
    const val MY_BOTS_NEW = "my-bots/new"
    fun myBot(id: String) = "my-bot/$id"
    const val AWAY_DELETION = "away-deletion"
}
