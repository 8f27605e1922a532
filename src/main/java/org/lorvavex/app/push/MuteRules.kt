package org.lorvavex.app.push

import java.time.Instant

import org.lorvavex.app.data.ChatMember

/**
 * «До тех пор» — момент, до которого действует отключение звука переписки.
 * NULL или не разбирается — отключено бессрочно; заведомо протухший —
 * уведомление не срезаем, даже если `muted` остался включённым.
 */
internal fun ChatMember.mutedNow(now: Instant = Instant.now()): Boolean {
    if (!isMuted) return false
    val until = mutedUntil ?: return true
    // An unparsable until keeps the mute in force. Only a parsed instant at or before now ends it.
    return runCatching { Instant.parse(until) }.getOrNull()?.isAfter(now) ?: true
}

// Упоминание: @ и имя из [A-Za-z0-9_]{2,32} в начале текста или после пробела.
private val MENTION = Regex("(?:^|\\s)@([A-Za-z0-9_]{2,32})")

/**
 * Упоминает ли [content] пользователя [username] (без учёта регистра).
 */
internal fun mentions(content: String?, username: String?): Boolean {
    if (content.isNullOrBlank() || username.isNullOrBlank()) return false
    // The whole captured name must match. "hi @Bob" mentions "bob", but "@bob_x" and "a@bob" do
    // not.
    return MENTION.findAll(content).any { it.groupValues[1].equals(username, ignoreCase = true) }
}
