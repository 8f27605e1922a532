package org.lorvavex.app.data

import java.time.Instant
import kotlinx.serialization.json.Json
import org.lorvavex.app.R

/** Публичная ссылка на канал по его публичному имени (null, если имени нет или оно пустое). */
val Chat.publicUrl: String?
    get() = publicName?.ifBlank { null }?.let { publicChannelUrl(it) }

/** Я ли владелец этого чата (для правил «кто пишет» в канале). */
fun Chat.amOwner(myId: String): Boolean =
    myId.isNotEmpty() && members.firstOrNull { it.userId == myId }?.isOwner == true

/**
 * Число подписчиков канала.
 *
 * Порядок источников: `subscriberCount` -> `counts.members` минус владелец
 * (если больше нуля) -> локальный список участников без "admin"-строк.
 */
fun channelSubscriberCount(chat: Chat): Int {
    // A server-given count wins even when it is 0. Negative values are clamped to 0.
    chat.subscriberCount?.let { return it.coerceAtLeast(0) }
    // The member count includes the owner, so 5 members give 4 subscribers. A zero or missing
    // count falls through to the local member list.
    chat.counts?.members?.takeIf { it > 0 }?.let { return (it - 1).coerceAtLeast(0) }
    return chat.members.count { it.role != "admin" }
}

/** Подписчики превью публичного канала. */
fun inviteSubscriberCount(invite: InvitePreview): Int =
    (invite.subscriberCount ?: (invite.memberCount - 1)).coerceAtLeast(0)

/** Могу ли я писать в этот чат (для premod/канала). */
fun Chat.canPost(meId: String): Boolean {
    val myRole = members.firstOrNull { it.userId == meId }?.role
    // In a group, a null postPolicy lets everyone post. Only "admins" restricts posting to admins.
    return when (type) {
        "channel" -> myRole == "admin"
        "group" -> postPolicy != "admins" || myRole == "admin"
        else -> true
    }
}

/**
 * Person title for a one-to-one chat (or any chat): server name, else the
 * other member's DISPLAY name, else a fallback text.
 */
fun Chat.title(myId: String): String {
    name?.let { if (it.isNotBlank()) return it }
    val peer = if (type == "personal")
        members.firstOrNull { it.userId != myId }?.user?.displayName
    else null
    if (peer != null) return peer
    return text(R.string.chat_fallback_title, "Переписка")
}

/** [title] with a fallback taken from the given resources. */
fun Chat.title(myId: String, res: android.content.res.Resources): String {
    val untitled = res.getString(R.string.chat_fallback_title)
    name?.let { if (it.isNotBlank()) return it }
    if (type == "personal") {
        return members.firstOrNull { it.userId != myId }?.user?.displayName ?: untitled
    }
    return untitled
}

/** Заглушен ли чат для меня сейчас. */
fun Chat.isMuted(myId: String, now: Instant = Instant.now()): Boolean {
    val member = members.find { it.userId == myId } ?: return false
    if (!member.isMuted) return false
    // Без срока или с нечитаемым сроком — заглушен бессрочно.
    val until = member.mutedUntil?.let { runCatching { Instant.parse(it) }.getOrNull() }
        ?: return true
    // An expiry equal to now already counts as unmuted.
    return until.isAfter(now)
}

/** Закреплён ли чат для меня. */
fun Chat.isPinned(myId: String): Boolean =
    members.firstOrNull { it.userId == myId }?.isPinned == true

/** В архиве ли чат для меня. */
fun Chat.isArchived(myId: String): Boolean =
    members.firstOrNull { it.userId == myId }?.isArchived == true

/** Аватар для списка/заголовка: у группы/канала своё фото, у 1-к-1 - аватар собеседника. */
fun Chat.avatarUrl(myId: String): String? {
    // The chat's own avatar takes precedence even in a personal chat.
    if (avatar != null) return avatar
    return if (type == "personal") {
        members.firstOrNull { it.userId != myId }?.user?.avatar
    } else {
        null
    }
}

/** Собеседник в 1-к-1 чате (или null). */
fun Chat.peer(myId: String): UserPresence? =
    if (type == "personal") members.firstOrNull { it.userId != myId }?.user else null

/** Последнее сообщение для превью в списке. */
fun Chat.lastMessage(): Message? = messages.lastOrNull()

/** Парсер содержимого звонка: неизвестные поля игнорируются, некорректные значения заменяются дефолтами. */
private val callJson = Json {
    ignoreUnknownKeys = true
    // Nulls or unknown enum values for non-null fields that have defaults are replaced by those
    // defaults instead of failing the parse.
    coerceInputValues = true
}

/** Сведения о звонке из записи журнала; null, если содержимое отсутствует или нечитаемо. */
fun CallRecord.info(): CallInfo? {
    val body = content ?: return null
    // Any parse failure yields null rather than an exception.
    val dto = runCatching { callJson.decodeFromString<CallContentDTO>(body) }.getOrNull() ?: return null
    return CallInfo(
        isVideo = dto.kind == "video",
        isMissed = dto.outcome == "missed",
        duration = dto.duration,
    )
}

/** Тот же разбор содержимого звонка, но для сообщения. */
fun Message.callInfo(): CallInfo? {
    val body = content ?: return null
    val dto = runCatching { callJson.decodeFromString<CallContentDTO>(body) }.getOrNull() ?: return null
    return CallInfo(
        isVideo = dto.kind == "video",
        isMissed = dto.outcome == "missed",
        duration = dto.duration,
    )
}

/** Время создания записи журнала в мс; 0, если его нет или оно нечитаемо. */
fun CallRecord.createdAtMillis(): Long =
    createdAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
