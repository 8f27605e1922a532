package org.lorvavex.app.data

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.lorvavex.app.R

/** Channel calls on top of [Api]: everything goes through its codec and its
 * raw / multipart requests ([Api.codec], [Api.raw], [Api.rawMultipart]). */

// ---- Settings & admin (public name, About, avatar, danger) ----

suspend fun Api.channelSettings(chatId: String): ChannelSettings =
    codec.decodeFromString(ChannelSettings.serializer(), raw("GET", "/chats/$chatId/channel-settings"))

/** null clears the public name. */
suspend fun Api.setPublicName(chatId: String, publicName: String?): ChannelSettings {
    val body = buildJsonObject {
        // The key is always sent: a null name is written as JSON null rather than dropped, so the
        // request still carries the clear.
        if (publicName == null) put("publicName", JsonNull) else put("publicName", publicName)
    }.toString()
    return codec.decodeFromString(ChannelSettings.serializer(), raw("PUT", "/chats/$chatId/public-name", body))
}

/** Edit Info → Save: title + About, both sent as given. */
suspend fun Api.updateChannel(chatId: String, name: String?, about: String?): Chat {
    val body = buildJsonObject {
        // A null name or About is written as JSON null, not left out of the body.
        put("name", name)
        put("about", about)
    }.toString()
    return codec.decodeFromString(Chat.serializer(), raw("PUT", "/chats/$chatId", body))
}

/** Admin deletes the whole channel; the request runs through [ChannelDeletions]. */
suspend fun Api.deleteChannel(chatId: String) {
    ChannelDeletions.track(chatId) { raw("POST", "/chats/$chatId/delete-channel", "{}") }
}

/** Formats [titled] with the trimmed name, or returns [untitled] when the
 * name is null or blank. */
fun channelDeletedText(name: String?, titled: String, untitled: String): String {
    // Example: "  News " formats with "News", while null or "   " picks the untitled text.
    val n = name?.trim()?.ifEmpty { null }
    return if (n == null) untitled else String.format(titled, n)
}

/**
 * The titled resource must take exactly one argument, the trimmed name.
 */
fun channelDeletedText(context: Context, name: String?): String = channelDeletedText(
    name,
    context.getString(R.string.chinfo_deleted),
    context.getString(R.string.chinfo_deleted_untitled),
)

/** Sets the channel's photo from a JPEG file. */
suspend fun Api.uploadChatAvatar(chatId: String, jpeg: File): Chat =
    codec.decodeFromString(Chat.serializer(), rawMultipart("/chats/$chatId/avatar", "avatar", jpeg, "image/jpeg"))

suspend fun Api.deleteChatAvatar(chatId: String): Chat =
    codec.decodeFromString(Chat.serializer(), raw("DELETE", "/chats/$chatId/avatar"))

suspend fun Api.chatStats(chatId: String): ChatStats =
    codec.decodeFromString(ChatStats.serializer(), raw("GET", "/chats/$chatId/stats"))

/** Revoke one invite link. */
suspend fun Api.revokeChatInvite(chatId: String, inviteId: String) {
    // The response body is ignored; only a failure surfaces.
    raw("DELETE", "/chats/$chatId/invites/$inviteId")
}

/** The comment is sent only when it isn't blank. */
suspend fun Api.reportChannel(chatId: String, reason: String, comment: String?) {
    val body = buildJsonObject {
        put("chatId", chatId)
        put("reason", reason)
        // A whitespace-only comment leaves the key out entirely.
        if (!comment.isNullOrBlank()) put("comment", comment)
    }.toString()
    raw("POST", "/safety/report", body)
}

/** The string `code` field of an [ApiException]'s raw JSON error body, or
 * null when there is none, it can't be parsed, or it is blank. */
fun Throwable.channelCode(): String? {
    // Only an ApiException carries a raw body; any other throwable gives null.
    val raw = (this as? ApiException)?.raw ?: return null
    // Malformed JSON or a body that isn't an object throws inside runCatching and yields null.
    // Example: {"code":"x"} gives "x", while {"code":5} or {"code":" "} give null.
    return runCatching {
        (Json.parseToJsonElement(raw).jsonObject["code"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
    }.getOrNull()?.ifBlank { null }
}

// ---- Create ----

/** Title + members; About and public name are sent only when not blank. */
suspend fun Api.createChannel(
    name: String,
    memberIds: List<String>,
    about: String?,
    publicName: String?,
): Chat {
    val body = buildJsonObject {
        put("name", name)
        // Members keep their list order; an empty list is still sent as [].
        put("memberIds", JsonArray(memberIds.map { JsonPrimitive(it) }))
        if (!about.isNullOrBlank()) put("about", about)
        if (!publicName.isNullOrBlank()) put("publicName", publicName)
    }.toString()
    return codec.decodeFromString(Chat.serializer(), raw("POST", "/chats/channel", body))
}
