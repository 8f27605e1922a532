package org.lorvavex.app.ui.chats

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.publicUrl

// Row semantics of the channel ⋮/🔔 menus and the channel edit page.
// Pure data, free of UI, so the logic can be tested on its own.

/** The fixed mute spans of the channel. */
internal val channelMuteSpans: List<ChannelSoundItem> = listOf(
    ChannelSoundItem.Mute1h, ChannelSoundItem.Mute8h, ChannelSoundItem.Mute2d,
)

/** ⋮ menu of a channel, as groups of rows. An admin gets search/auto-delete/clear,
 *  then share/QR/files/stats, then leave. Everyone else gets share/QR (only with
 *  [hasLink]), search, files and settings, then clear, then report (only with [canReport]). */
internal fun channelMoreMenu(
    admin: Boolean,
    hasLink: Boolean,
    canReport: Boolean,
): List<List<ChannelMoreItem>> = if (admin) listOf(
    listOf(ChannelMoreItem.Search, ChannelMoreItem.AutoDelete, ChannelMoreItem.Clear),
    listOf(ChannelMoreItem.Share, ChannelMoreItem.Qr, ChannelMoreItem.Files, ChannelMoreItem.Stats),
    listOf(ChannelMoreItem.Leave),
) else listOfNotNull(
    buildList {
        // Without a public link there is nothing to share, so the first group then starts with
        // Search.
        if (hasLink) {
            add(ChannelMoreItem.Share)
            add(ChannelMoreItem.Qr)
        }
        add(ChannelMoreItem.Search)
        add(ChannelMoreItem.Files)
        add(ChannelMoreItem.SettingsInfo)
    },
    listOf(ChannelMoreItem.Clear),
    if (canReport) listOf(ChannelMoreItem.Report) else null,
)

/** 🔔 menu: muted → only «Unmute», otherwise mute for a span or forever. */
internal fun channelSoundMenu(muted: Boolean): List<ChannelSoundItem> =
    if (muted) listOf(ChannelSoundItem.Unmute)
    else listOf(ChannelSoundItem.MuteFor, ChannelSoundItem.MuteForever)

/** «18:00»/«12 сент.» for the mute chip. muteTill comes as ISO-Instant. */
internal fun channelMutedUntilLabel(
    until: String?,
    locale: Locale,
    zone: ZoneId = ZoneId.systemDefault(),
    now: Instant = Instant.now(),
): String? {
    val ts = until ?: return null
    // A string that is not an ISO instant yields no label instead of throwing.
    val instant = runCatching { Instant.parse(ts) }.getOrNull() ?: return null
    // A mute ending exactly at now also counts as expired, so no chip is shown.
    if (!instant.isAfter(now)) return null // mute already expired
    val zdt = instant.atZone(zone)
    // Today is taken in the same zone as the end time, so the choice between HH:mm and a date
    // follows the shown clock.
    val today = LocalDate.ofInstant(now, zone)
    return if (zdt.toLocalDate() == today) {
        DateTimeFormatter.ofPattern("HH:mm", locale).format(zdt)
    } else {
        // English puts the month first ("Sep 12"); other locales put the day first ("12 Sep").
        DateTimeFormatter.ofPattern(if (locale.language == "en") "MMM d" else "d MMM", locale).format(zdt)
    }
}

/** Channel edit page rows: none for a non-admin; for an admin type · reactions (only
 *  with [posts4]) · admins · subscribers · delete (only the owner of a non-official channel). */
internal fun channelEditRows(admin: Boolean, owner: Boolean, official: Boolean, posts4: Boolean = false): List<ChannelEditRow> =
    if (!admin) emptyList()
    else buildList {
        add(ChannelEditRow.Type)
        // reactions — only on posts4 channels.
        if (posts4) add(ChannelEditRow.Reactions)
        add(ChannelEditRow.Admins)
        add(ChannelEditRow.Subscribers)
        // channel deletion — only owner, only not the official one.
        if (owner && !official) add(ChannelEditRow.Delete)
    }

/** Ready state of the chat's public link, or null if it has none. */
internal fun publicLinkState(chat: Chat): LinkState? = chat.publicUrl?.let { LinkState.Ready(it) }

/** Number of admins without the bots, at least 1. */
internal fun channelHumanAdmins(chat: Chat): Int =
    (channelAdminCount(chat) - chat.bots.size).coerceAtLeast(1)

/** What leaving means for the user: not the owner, an owner who can pass ownership
 *  to another human admin, or the last admin. */
internal fun ownerLeave(owner: Boolean, humanAdmins: Int): OwnerLeave = when {
    !owner -> OwnerLeave.NotOwner
    // More than one human admin means someone besides the owner can take ownership.
    humanAdmins > 1 -> OwnerLeave.PassOwnership
    else -> OwnerLeave.LastAdmin
}

/** Cleaned up search query for the `@`-address: trims whitespace, strips the scheme
 *  (`https://`/`http://`), the site host, leading `@` and trailing `/`. */
internal fun publicSearchText(raw: String): String = raw.trim()
    .replace(Regex("^https?://", RegexOption.IGNORE_CASE), "")
    .replace(Regex("^(www\\.)?messenger\\.example/", RegexOption.IGNORE_CASE), "")
    .replace(Regex("^@+"), "")
    .replace(Regex("/+$"), "")
    .trim()

/** Whether the chat's public name contains the cleaned query, case-insensitive. */
internal fun matchesPublicName(chat: Chat, query: String): Boolean {
    // A null or blank public name never matches.
    val name = chat.publicName?.takeIf { it.isNotBlank() } ?: return false
    // compare the cleaned query and the name case-insensitive.
    val q = publicSearchText(query).lowercase()
    return q.isNotEmpty() && name.lowercase().contains(q)
}

/** Whether the channel edit page is used. */
internal fun usesChannelEditPage(channels2: Boolean): Boolean = channels2
