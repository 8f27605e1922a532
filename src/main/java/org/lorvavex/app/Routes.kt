/*
 * Defines the app's navigation route patterns and the functions that fill them in. Each pattern
 * constant names its arguments in {braces}, and its paired builder produces a concrete route of
 * the same shape, so a constant and its builder must change together. Most builders put ids in as
 * they are. Only the card name, the join-request invite id and the bot admin and param values go
 * through Uri.encode. Routes with no placeholder are used as they stand and have no builder.
 */
package org.lorvavex.app

/** Route patterns and builders for navigation. */
internal object Routes {
    const val MAIN = "main"
    const val NEW_CHAT = "new-chat"
    const val NEW_CHAT_GROUP = "new-chat/group"
    const val NEW_CHAT_CHANNEL = "new-chat/channel"
    const val NEW_CHAT_BOOK = "new-chat/book"

    /**
     * Ids are put into the path without encoding, so a chat id must not contain '/', '?' or '&' if
     * it is to stay one path segment.
     */
    const val CHAT = "chat/{chatId}"
    fun chat(id: String) = "chat/$id"
    const val PROFILE = "profile/{userId}"
    fun profile(id: String) = "profile/$id"
    const val SEARCH = "search"
    const val SHARED = "shared/{chatId}"
    fun shared(chatId: String) = "shared/$chatId"

    // Contact actions.
    const val CONTACTS_INVITE = "contacts/invite"
    const val CONTACTS_REGISTERED = "contacts/registered"

    /**
     * The builder fills the placeholders in the same order: message id first, then chat id.
     */
    const val FORWARD = "forward/{messageId}/{chatId}"
    fun forward(messageId: String, chatId: String) = "forward/$messageId/$chatId"
    const val GROUP = "group/{chatId}"
    fun group(id: String) = "group/$id"
    const val GROUP_SETTINGS = "group/{chatId}/settings"
    fun groupSettings(id: String) = "group/$id/settings"
    /**
     * Only the name is encoded. card("u1", "A B") gives "card/u1?name=A%20B", with the id left raw
     * in the path.
     */
    const val CARD = "card/{userId}?name={name}"
    fun card(id: String, name: String) = "card/$id?name=${android.net.Uri.encode(name)}"

    // Channel screens.
    const val CHANNEL_EDIT = "channel/{chatId}/edit"
    fun channelEdit(id: String) = "channel/$id/edit"
    const val CHANNEL_TYPE = "channel/{chatId}/type"
    fun channelType(id: String) = "channel/$id/type"
    const val CHANNEL_ADMINS = "channel/{chatId}/admins"
    fun channelAdmins(id: String) = "channel/$id/admins"

    const val CHANNEL_STATS = "channel/{chatId}/stats"
    fun channelStats(id: String) = "channel/$id/stats"
    const val CHANNEL_PREVIEW = "channel-preview/{chatId}"
    fun channelPreview(id: String) = "channel-preview/$id"
    const val CHANNEL_REACTIONS = "channel/{chatId}/reactions"
    fun channelReactions(id: String) = "channel/$id/reactions"
    // Join requests; the optional `invite` query carries a URL-encoded invite id.
    const val CHAT_REQUESTS = "chat/{chatId}/requests?invite={inviteId}"
    fun chatRequests(id: String, inviteId: String? = null): String {
        // With a null inviteId the whole query is left off. chatRequests("c1") gives
        // "chat/c1/requests", while chatRequests("c1", "i 2") gives
        // "chat/c1/requests?invite=i%202".
        val q = inviteId?.let { "?invite=" + android.net.Uri.encode(it) } ?: ""
        return "chat/$id/requests$q"
    }

    // Invite links of a chat.
    const val CHAT_LINKS = "chat/{chatId}/links"
    fun chatLinks(id: String) = "chat/$id/links"

    const val CHAT_LINK = "chat/{chatId}/links/{inviteId}"
    /**
     * Here inviteId becomes a raw path segment, unlike chatRequests, which encodes it in the
     * query.
     */
    fun chatLink(id: String, inviteId: String) = "chat/$id/links/$inviteId"

    // Invite links of [userId] in [chatId].
    const val CHAT_ADMIN_LINKS = "chat/{chatId}/links/by/{userId}"
    fun chatAdminLinks(id: String, userId: String) = "chat/$id/links/by/$userId"

    const val FOLDERS = "folders"

    const val PINNED = "pinned/{chatId}"
    fun pinned(chatId: String) = "pinned/$chatId"
    const val GLOBAL_SEARCH = "global-search"
    const val CHAT_SEARCH = "chat-search/{chatId}"
    fun chatSearch(chatId: String) = "chat-search/$chatId"

    const val APPEARANCE = "appearance"
    const val APP_ICON = "app-icon"
    const val LANGUAGE = "language"
    const val BUBBLE_CORNERS = "bubble-corners"
    const val CHAT_BACKGROUND = "chat-background"
    const val NIGHT_MODE = "night-mode"
    const val DATA_SETTINGS = "data-settings"
    const val STICKERS_SETTINGS = "stickers-settings"
    const val DEVICES = "devices"
    const val NOTIFICATIONS = "notifications"
    const val PRIVACY = "privacy"
    const val PASSCODE = "passcode"
    const val ACCOUNTS = "accounts"
    const val PHONE = "phone"
    const val TWO_FACTOR = "two-factor"
    const val PROFILE_STORIES = "profile-stories"
    const val NOTIFICATIONS_KIND = "notifications/{kind}"
    fun notifications(kind: String) = "notifications/$kind"
    /**
     * The sound route adds one segment to notifications/{kind}, so the two patterns stay distinct
     * while sharing a prefix.
     */
    const val NOTIFICATION_SOUND = "notifications/{kind}/sound"
    fun notificationSound(kind: String) = "notifications/$kind/sound"
    const val PRIVACY_KEY = "privacy/{key}"
    fun privacy(key: String) = "privacy/$key"
    const val PRIVACY_EXCEPTIONS = "privacy/{key}/exceptions/{always}"
    /**
     * The Boolean is turned into text by interpolation, so the last segment is literally "true" or
     * "false". privacyExceptions("calls", true) gives "privacy/calls/exceptions/true".
     */
    fun privacyExceptions(key: String, always: Boolean): String = "privacy/$key/exceptions/$always"

    const val BROWSER = "browser"
    const val BLOCKED = "blocked"
    const val CALL_CONNECTION = "call-connection"
    const val DELETE_ACCOUNT = "delete-account"
    const val AWAY_DELETION = "away-deletion"
    const val STORAGE = "storage"
    const val MY_BOTS = "my-bots"
    const val MY_BOTS_NEW = "my-bots/new"
    const val FRIENDS = "friends"
    const val BIRTHDAY = "birthday"
    const val BIRTHDAYS = "birthdays"
    const val ARCHIVE = "archive"
    const val STORY_NEW = "story-new"
    const val MY_BOT = "my-bot/{botId}"
    fun myBot(id: String) = "my-bot/$id"
    const val BOT_MANAGE = "bot-manage/{botId}"
    fun botManage(id: String) = "bot-manage/$id"

    // Optional `admin` and `param` are URL-encoded into the query.
    const val BOT_ADD = "bot-add/{botId}?place={place}&admin={admin}&param={param}"
    /**
     * place goes in as given, while admin and param are encoded and each is left out when null.
     * botAdd("b1", "menu", param = "x y") gives "bot-add/b1?place=menu&param=x%20y".
     */
    fun botAdd(
        botId: String,
        place: String,
        admin: String? = null,
        param: String? = null,
    ): String {
        // The base always ends with the place query, so each optional part below can be added with
        // '&'.
        var base = "bot-add/$botId?place=$place"
        if (admin != null) base += "&admin=" + android.net.Uri.encode(admin)
        val p = param
        if (p != null) base += "&param=" + android.net.Uri.encode(p)
        return base
    }

    const val BOT_RIGHTS = "bot-rights/{chatId}/{botId}?flow={flow}&admin={admin}&param={param}"
    fun botRights(
        chatId: String,
        botId: String,
        flow: String,
        admin: String? = null,
        param: String? = null,
    ): String {
        // Built the same way as botAdd, with a required, raw flow in place of place.
        // botRights("c1", "b1", "add", admin = "x") gives "bot-rights/c1/b1?flow=add&admin=x".
        var base = "bot-rights/$chatId/$botId?flow=$flow"
        if (admin != null) base += "&admin=" + android.net.Uri.encode(admin)
        val p = param
        if (p != null) base += "&param=" + android.net.Uri.encode(p)
        return base
    }

    /**
     * These repeat the my-bots paths under a nest/ prefix, so they match as routes separate from
     * MY_BOTS and MY_BOTS_NEW.
     */
    const val NEST_MY_BOTS = "nest/my-bots"
    const val NEST_MY_BOTS_NEW = "nest/my-bots/new"

    const val MINI_APPS = "mini-apps"
    const val MINI_APPS_LIST = "mini-apps/list"

    const val NEW_CALL = "new-call"
    const val ENERGY = "energy"
    const val SERVER = "server"
    const val CALL_QUALITY = "call-quality"

    // Account / auth.
    const val EDIT_PROFILE = "edit-profile"
    const val CHANGE_USERNAME = "change-username"
    const val CHANGE_PASSWORD = "change-password"
    const val AUTH = "auth"

    /**
     * This is a fixed route with no placeholder or builder, written in camel case unlike the other
     * routes.
     */
    const val OPEN_POST = "openPost"

}
