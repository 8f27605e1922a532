package org.lorvavex.app.data

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

const val BOT_PLACE_GROUP = "group"
const val BOT_PLACE_CHANNEL = "channel"

/** Pins the refusal's JSON body onto a non-2xx call result. */
private fun Api.chatBotRefusal(error: ApiException): ChatBotException {
    // The raw body may be missing or not shaped as a refusal, so a failed decode falls back to a
    // refusal built from the exception message alone.
    val body = error.raw?.let { runCatching { codec.decodeFromString(ChatBotRefusal.serializer(), it) }.getOrNull() }
    val refusal = body ?: ChatBotRefusal(error.message)
    // The refusal's own error text wins over the transport message when it has one.
    return ChatBotException(error.status, refusal, refusal.error ?: error.message)
}

/** Runs [block], converting a plain [ApiException] into a [ChatBotException]. */
private suspend fun <T> Api.chatBotCall(block: suspend () -> T): T = try {
    block()
} catch (e: ApiException) {
    // Only ApiException is converted; any other failure propagates unchanged.
    throw chatBotRefusal(e)
}

/** A path-segment encoding. */
private fun encPath(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/** Every bot in a chat. */
suspend fun Api.chatBots(chatId: String): ChatBotsAnswer = chatBotCall {
    codec.decodeFromString(ChatBotsAnswer.serializer(), raw("GET", "/chats/${encPath(chatId)}/bots"))
}

/** Adds a bot to a chat; a channel bot is always an admin. */
suspend fun Api.addChatBot(
    chatId: String,
    bot: String,
    place: String,
    admin: Boolean,
    rights: Set<String>,
    param: String?,
): ChatBotChange = chatBotCall {
    val body = buildJsonObject {
        put("bot", JsonPrimitive(bot))
        // The caller's admin value is ignored for a channel.
        put("admin", JsonPrimitive(if (place == BOT_PLACE_CHANNEL) true else admin))
        put("rights", rightsBody(place, rights))
        // The param is left out entirely unless the place is a group and a value is given.
        if (place == BOT_PLACE_GROUP && param != null) put("param", JsonPrimitive(param))
    }
    codec.decodeFromString(
        ChatBotChange.serializer(),
        raw("POST", "/chats/${encPath(chatId)}/bots", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

/** Edits a bot's admin flag and rights. */
suspend fun Api.editChatBot(
    chatId: String,
    botId: String,
    place: String,
    admin: Boolean,
    rights: Set<String>,
): ChatBotChange = chatBotCall {
    val body = buildJsonObject {
        // only a group sends the flag.
        if (place == BOT_PLACE_GROUP) put("admin", JsonPrimitive(admin))
        // a group member holds no rights — send none.
        put("rights", rightsBody(place, if (place == BOT_PLACE_GROUP && !admin) emptySet() else rights))
    }
    codec.decodeFromString(
        ChatBotChange.serializer(),
        raw("PATCH", "/chats/${encPath(chatId)}/bots/${encPath(botId)}", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

/** Removes a bot from a chat. */
suspend fun Api.removeChatBot(chatId: String, botId: String): ChatBotRemoved = chatBotCall {
    codec.decodeFromString(ChatBotRemoved.serializer(), raw("DELETE", "/chats/${encPath(chatId)}/bots/${encPath(botId)}"))
}

/** The full rights body in the place's order — enabled rows true, the rest false. */
fun rightsBody(place: String, enabled: Set<String>): JsonObject = buildJsonObject {
    // Every right of the place is sent, so a right left out of enabled goes out as false, and
    // names foreign to the place never appear; place rights [a, b] with enabled {b, x} give {a:
    // false, b: true}.
    for (right in BotRight.of(place)) put(right.api, JsonPrimitive(right.api in enabled))
}

/**
 * The rights a share link grants a bot, from its query value split on `+`, `,`
 * or spaces. Unknown tokens and out-of-place rights drop; the second value tells
 * whether the link carries the `manage_chat` token.
 */
fun parseLinkRights(raw: String?, place: String): Pair<Set<String>, Boolean> {
    if (raw.isNullOrBlank()) return emptySet<String>() to false
    // Empty pieces from doubled or trailing separators drop, so "A+,B " yields ["a", "b"].
    val tokens = raw.split('+', ',', ' ').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
    // Several tokens for the same right collapse into one entry in the set.
    val rights = tokens.mapNotNull { token -> BotRight.entries.firstOrNull { it.link == token && it.fits(place) }?.api }.toSet()
    // The flag reads the raw tokens, so it holds even when manage_chat maps to no right fitting
    // the place.
    return rights to ("manage_chat" in tokens)
}

/**
 * The chats a bot may join for its [place] — those of the place's type where
 * [myId] is an admin; order is kept, duplicate ids drop.
 */
fun botTargetChats(chats: List<Chat>, myId: String, place: String): List<Chat> = chats
    .asSequence()
    .filter { it.type == place }
    .filter { chat -> chat.members.firstOrNull { it.userId == myId }?.role == "admin" }
    .distinctBy { it.id }
    .toList()

/**
 * The active bots in a group [chat] that see every message; none when the
 * capability is off or the chat is not a group.
 */
fun seesAllBots(chat: Chat?, groupsOn: Boolean): List<ChatBotEntry> {
    // A null chat counts as having no bots.
    if (!groupsOn || chat == null || chat.type != BOT_PLACE_GROUP) return emptyList()
    return chat.bots.filter { it.isActive && it.seesAll }
}

/** True when [botId] sits among the chat's bots. */
fun Chat.hasBot(botId: String): Boolean = bots.any { it.id == botId }

/** The roster entry for [userId], or null when there is none. */
fun Chat.botEntry(userId: String): ChatBotEntry? = bots.firstOrNull { it.id == userId }

/** Whether the admin bot affordance shows at all. */
fun canAddBots(chat: Chat, amAdmin: Boolean, groupsOn: Boolean): Boolean {
    if (!groupsOn) return false
    if (!amAdmin) return false
    return chat.type == BOT_PLACE_GROUP || chat.type == BOT_PLACE_CHANNEL
}

/** Whether channel bots show in channel info — a channel admin only, cap on. */
fun showsChannelBots(chat: Chat, amAdmin: Boolean, groupsOn: Boolean): Boolean =
    groupsOn && amAdmin && chat.type == BOT_PLACE_CHANNEL

/**
 * Drops users already in [exclude] from the add sheet's picks, and `bot`
 * accounts while the capability is off.
 */
fun addableUsers(found: List<UserBasic>, exclude: Set<String>, groupsOn: Boolean): List<UserBasic> =
    found.filter { it.id !in exclude }.filter { groupsOn || it.accountKind != "bot" }

/** Whether a bot reads every message, as the member list marks. */
fun botSeesAll(privacy: Boolean, admin: Boolean): Boolean = !privacy || admin
