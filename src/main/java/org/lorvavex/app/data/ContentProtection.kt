package org.lorvavex.app.data

import androidx.annotation.StringRes
import org.lorvavex.app.R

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
        // The sender's own messages skip the message-level flag here; only the chat-level
        // flag can protect them.
        if (!me.isNullOrEmpty() && message.senderId == me) return chatProtected(chat, me)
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

/**
 * Правила «Защищено содержимое» — чистые и полные, чтобы UI только спрашивал
 * решение.
 */

/** Пункты контекстного меню СООБЩЕНИЯ с учётом защиты чата. */
fun messageMenuGuard(contentProtected: Boolean) =
    MessageMenuGuard(
        // Копировать/пересылать — законно в обычном чате. Здесь — никогда.
        forward = !contentProtected,
        copy = !contentProtected,
        saveGif = !contentProtected,
    )

/**
 * Пункты меню превью поста.
 *
 * Копирование текста гасим по флагу защиты того, где лежит пост, и не
 * предлагаем для пустого текста. Пожаловаться можно всегда.
 */
fun previewPostActions(content: String?, contentProtected: Boolean): List<PreviewPostAction> = buildList {
    // Copy is offered only when the post's place is unprotected and the text has a non-blank
    // character. Report is always added, and always last.
    if (!contentProtected && !content.isNullOrBlank()) add(PreviewPostAction.Copy)
    add(PreviewPostAction.Report)
}

/** Отсекает из выбора защищённые сообщения. */
inline fun withoutProtected(chosen: List<Message>, isProtected: (Message) -> Boolean): List<Message> =
    chosen.filterNot(isProtected)

/**
 * Это PDF? Судит по имени файла, а если его нет — по пути из [url] без
 * query-части.
 */
fun isPdfName(filename: String?, url: String?): Boolean {
    // A filename that is blank after trimming counts as absent. Then only the part of the URL
    // before '?' is checked. For example, a null filename and "/d/A.PDF?x=1" give "/d/a.pdf".
    val name = filename?.trim().orEmpty().ifEmpty { url.orEmpty().substringBefore('?') }.lowercase()
    return name.endsWith(".pdf")
}

/** Настоящий ли это PDF по первым байтам: сигнатура «%PDF-». */
fun looksLikePdf(head: ByteArray): Boolean =
    head.size >= 5 &&
        head[0] == '%'.code.toByte() && head[1] == 'P'.code.toByte() &&
        head[2] == 'D'.code.toByte() && head[3] == 'F'.code.toByte() &&
        head[4] == '-'.code.toByte()

/** Подпись о защите для файла по месту, где он лежит. */
@StringRes
fun protectedFileText(where: ProtectedIn): Int = when (where) {
    ProtectedIn.Channel -> R.string.protect_file_channel
    ProtectedIn.Group -> R.string.protect_file_group
    // Message reuses the same string as contentProtectedText, so editing that resource changes
    // both captions.
    ProtectedIn.Message -> R.string.protect_code_content_protected_message
}

/** Подпись о защищённом содержимом по месту, где оно лежит. */
@StringRes
fun contentProtectedText(where: ProtectedIn): Int = when (where) {
    ProtectedIn.Channel -> R.string.protect_code_content_protected_channel
    ProtectedIn.Group -> R.string.protect_code_content_protected_group
    ProtectedIn.Message -> R.string.protect_code_content_protected_message
}
