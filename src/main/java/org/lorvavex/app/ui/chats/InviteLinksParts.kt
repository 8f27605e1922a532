package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import org.lorvavex.app.R
import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteCodes
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.InviteWords
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.data.LinkRequestsBadge
import org.lorvavex.app.data.channelCode
import org.lorvavex.app.data.inviteSubtitle
import org.lorvavex.app.data.withRequestsBadge
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/**
 * Only invite_link is saved, and restoring rebuilds InviteLink from that single string.
 */
private val InviteLinkSaver = Saver<InviteLink, String>(
    save = { it.invite_link },
    restore = { InviteLink(it) }
)
/**
 * Only the link URL survives saving: the value is "fresh" or "edit:" plus invite_link, and
 * restoring builds InviteLink from that string alone, so every other field is lost.
 */
private val EditTargetSaver = Saver<EditTarget, String>(
    save = { if (it == EditTarget.Fresh) "fresh" else "edit:${(it as EditTarget.Edit).link.invite_link}" },
    restore = {
        if (it == "fresh") EditTarget.Fresh else EditTarget.Edit(InviteLink(it.removePrefix("edit:")))
    }
)

// ─── UI ───────────────────────────────────────────────────────────────────────

/** Локализованные подписи для `org.lorvavex.app.data.inviteSubtitle`. */
fun inviteWords(context: Context) = object : InviteWords {
    override fun noneJoined() = context.getString(R.string.links_sub_none)
    // count is passed twice: once to choose the plural form and once as the format argument.
    override fun joined(count: Int) =
        context.resources.getQuantityString(R.plurals.links_sub_joined, count, count)
    override fun left(count: Int) = context.getString(R.string.links_sub_left, count)
    override fun until(date: String) = context.getString(R.string.links_sub_until, date)
    override fun expired(date: String) = context.getString(R.string.links_sub_expired, date)
    override fun noSpots() = context.getString(R.string.links_sub_no_spots)
    override fun revoked(date: String?) =
        if (date != null) context.getString(R.string.links_sub_revoked, date)
        else context.getString(R.string.links_sub_revoked_nodate)
    override fun orphaned() = context.getString(R.string.links_sub_orphaned)
}

/** Паттерн короткой даты: EN — `MMM d`, остальные языки — `d MMM`; год добавляется, если он не текущий. */
fun inviteDatePattern(language: String, sameYear: Boolean): String = when (language) {
    "en" -> if (sameYear) "MMM d" else "MMM d, yyyy"
    else -> if (sameYear) "d MMM" else "d MMM yyyy"
}

fun inviteShortDate(context: android.content.Context, at: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
    val locale = Dates.locale(context)
    val parsed = at.atZone(zone)
    // The current year is read in the same zone as the date, so both sides agree around New Year.
    val nowYear = Instant.now().atZone(zone).year
    // The year is shown only when it differs from the current one. In English, a date from last
    // year reads "Mar 5, 2023" rather than "Mar 5".
    val pattern = inviteDatePattern(locale.language, parsed.year == nowYear)
    return DateTimeFormatter.ofPattern(pattern, locale).format(parsed)
}

/** Короткая дата и время через [R.string.links_date_at]. */
fun inviteDateTime(context: Context, at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    context.getString(R.string.links_date_at, inviteShortDate(context, at, zone), Dates.time(at.atZone(zone)))

/** Время вступления: «сегодня в …», «вчера в …» или короткая дата со временем. */
fun joinerTime(context: Context, at: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
    val day = at.atZone(zone)
    val now = Instant.now().atZone(zone)
    // Counts calendar days in the given zone, not 24-hour spans. A join at 23:50 seen at 00:10 the
    // next day gives 1, so it shows as yesterday.
    val days = ChronoUnit.DAYS.between(day.toLocalDate(), now.toLocalDate())
    val clock = Dates.time(day)
    // A timestamp later than now gives a negative count and falls through to the full date format.
    return when (days) {
        0L -> context.getString(R.string.links_today_at, clock)
        1L -> context.getString(R.string.links_yesterday_at, clock)
        else -> context.getString(R.string.links_date_at, inviteShortDate(context, at, zone), clock)
    }
}

fun inviteSubtitleText(context: Context, link: InviteLink): String {
    val words = inviteWords(context)
    return inviteSubtitle(link, words) { inviteShortDate(context, it) }
}

fun inviteSubtitleText(context: Context, link: InviteLink, badge: LinkRequestsBadge): String {
    // n is passed twice: once to choose the plural form and once as the format argument.
    return withRequestsBadge(inviteSubtitleText(context, link), badge, context.getString(R.string.joinreq_by_request)) { n -> context.resources.getQuantityString(R.plurals.joinreq_sub_requests, n, n) }
}

/** Код ошибки → свой ресурс для [kind], иначе общий текст ошибки. */
fun Throwable.inviteText(context: Context, kind: InviteChatKind, fallback: Int): String =
    InviteCodes.res(channelCode(this), kind)?.let { context.getString(it) } ?: explain(context, fallback)

/** Копирует ссылку в буфер обмена и показывает уведомление. */
fun copyInvite(context: android.content.Context, url: String) {
    // With no clipboard service nothing is copied, but the notice below is still shown.
    context.getSystemService(android.content.ClipboardManager::class.java)
        ?.setPrimaryClip(android.content.ClipData.newPlainText("link", url))
    Notices.show(context.getString(R.string.links_copied))
}

/** Канал — через [shareChannelLink], иначе `ACTION_SEND` с названием чата и ссылкой. */
fun shareInvite(context: android.content.Context, kind: InviteChatKind, chatName: String, url: String) {
    if (kind == InviteChatKind.Channel) shareChannelLink(context, chatName, url)
    else {
        // The subject and the message line are added only for a non-blank chat name. Otherwise the
        // text is the bare URL.
        val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
            .let { if (chatName.isNotBlank()) it.putExtra(android.content.Intent.EXTRA_SUBJECT, chatName) else it }
            .putExtra(android.content.Intent.EXTRA_TEXT, (if (chatName.isNotBlank()) context.getString(R.string.links_share_message_group, chatName) + "\n" else "") + url)
        // Ошибка запуска (например, нет подходящего приложения) игнорируется.
        runCatching { context.startActivity(android.content.Intent.createChooser(send, null)) }
    }
}

/** Заголовок QR для [InviteChatKind]. */
@Composable
fun inviteQrTitle(kind: InviteChatKind): String =
    stringResource(if (kind == InviteChatKind.Group) R.string.links_qr_title_group else R.string.chinfo_qr_title)

/** Выпадающее меню действий со ссылкой на базе `FalconMenu`; выбранное действие уходит в [onAction]. */
@Composable
fun LinkMenu(
    expanded: Boolean,
    actions: List<LinkAction>,
    onDismiss: () -> Unit,
    onAction: (LinkAction) -> Unit
) {
    FalconMenu(expanded, onDismiss) {
        actions.forEach { action ->
            DropdownMenuItem(text = { Text(linkActionLabel(action)) }, leadingIcon = { Icon(linkActionIcon(action), null) }, onClick = { onDismiss(); onAction(action) })
        }
    }
}

// ─── Stateful core ────────────────────────────────────────────────────────────

private val linkStateJson = Json { ignoreUnknownKeys = true }
