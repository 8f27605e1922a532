/*
 * Builds the text and Compose pieces of the invite-link screens: localized subtitles and dates,
 * error text, copy and share actions, the link field, list rows, the link menu, confirmation
 * dialogs, and savers that keep a link or edit target across recreation. Each menu path runs the
 * same way: a row or field shows MoreButton, which opens LinkMenu, whose LinkMenuContent closes
 * the menu and then passes the chosen LinkAction to the caller's onAction. The only state held
 * here is MoreButton's remembered open flag and the remembered interaction sources. Dates go
 * through inviteShortDate, which inviteDateTime, joinerTime and the subtitle helpers all reuse.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlin.text.removePrefix
import org.lorvavex.app.design.shrink
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.outlined.Link
import androidx.compose.ui.unit.Dp
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.PillStyle
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.pressAlpha
import androidx.compose.ui.draw.alpha
import org.lorvavex.app.data.OtherAdmin
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import org.lorvavex.app.data.InviteLinkPerson
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.data.InviteJoiner
import org.lorvavex.app.data.parseInstant
import org.lorvavex.app.ui.common.FalconAlert

// ─── UI ───────────────────────────────────────────────────────────────────────

/** Локализованные подписи для `org.lorvavex.app.data.inviteSubtitle`. */
fun inviteWords(context: Context) = object : InviteWords {
    override fun noneJoined() = context.getString(R.string.links_sub_none)
    // The count is passed twice: once to pick the plural form and once as the format argument, so
    // 1 and 5 can get different wording and both show their number.
    override fun joined(count: Int) =
        context.resources.getQuantityString(R.plurals.links_sub_joined, count, count)
    override fun left(count: Int) = context.getString(R.string.links_sub_left, count)
    override fun until(date: String) = context.getString(R.string.links_sub_until, date)
    override fun expired(date: String) = context.getString(R.string.links_sub_expired, date)
    override fun noSpots() = context.getString(R.string.links_sub_no_spots)
    // An empty date selects the variant without a date, so no empty placeholder is formatted into
    // the sentence.
    override fun revoked(date: String) =
        if (date.isNotEmpty()) context.getString(R.string.links_sub_revoked, date)
        else context.getString(R.string.links_sub_revoked_nodate)
    override fun orphaned() = context.getString(R.string.links_sub_orphaned)
}

/** Паттерн короткой даты: EN — `MMM d`, остальные языки — `d MMM`; год добавляется, если он не текущий. */
fun inviteDatePattern(language: String, sameYear: Boolean): String = when (language) {
    "en" -> if (sameYear) "MMM d" else "MMM d, yyyy"
    else -> if (sameYear) "d MMM" else "d MMM yyyy"
}

/**
 * Builds a pattern from the locale's language and from whether the instant falls in the current
 * year, then formats with that locale.
 */
fun inviteShortDate(context: android.content.Context, at: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
    val locale = Dates.locale(context)
    val parsed = at.atZone(zone)
    // The current year is taken in the same zone as the instant, so both years are compared on one
    // calendar.
    val nowYear = Instant.now().atZone(zone).year
    val pattern = inviteDatePattern(locale.language, parsed.year == nowYear)
    // For example, with an English locale an instant from this year gets month then day, and one
    // from an earlier year also gets the year appended.
    return DateTimeFormatter.ofPattern(pattern, locale).format(parsed)
}

/** Короткая дата и время через [R.string.links_date_at]. */
fun inviteDateTime(context: Context, at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    context.getString(R.string.links_date_at, inviteShortDate(context, at, zone), Dates.time(at.atZone(zone)))

/** Время вступления: «сегодня в …», «вчера в …» или короткая дата со временем. */
fun joinerTime(context: Context, at: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
    // Both instants are moved into the same zone so the day difference counts calendar dates, not
    // 24-hour spans.
    val day = at.atZone(zone)
    val now = Instant.now().atZone(zone)
    // A join at 23:50 yesterday seen at 00:10 today gives 1 and reads as yesterday, though only 20
    // minutes passed; a future instant gives a negative count and falls to the date branch.
    val days = ChronoUnit.DAYS.between(day.toLocalDate(), now.toLocalDate())
    val clock = Dates.time(day)
    return when (days) {
        0L -> context.getString(R.string.links_today_at, clock)
        1L -> context.getString(R.string.links_yesterday_at, clock)
        else -> context.getString(R.string.links_date_at, inviteShortDate(context, at, zone), clock)
    }
}

/**
 * Pairs the localized words with a date formatter and lets inviteSubtitle compose the line.
 */
fun inviteSubtitleText(context: Context, link: InviteLink): String {
    val words = inviteWords(context)
    // Dates in the subtitle are formatted in the system default zone, since no zone is passed on.
    return inviteSubtitle(link, words) { inviteShortDate(context, it) }
}

fun inviteSubtitleText(context: Context, link: InviteLink, badge: LinkRequestsBadge): String {
    // Builds the plain subtitle first, then hands it to withRequestsBadge with the by-request
    // label and a plural formatter that receives the request count.
    return withRequestsBadge(inviteSubtitleText(context, link), badge, context.getString(R.string.joinreq_by_request)) { n -> context.resources.getQuantityString(R.plurals.joinreq_sub_requests, n, n) }
}

/** Код ошибки → свой ресурс для [kind], иначе общий текст ошибки. */
fun Throwable.inviteText(context: Context, kind: InviteChatKind, fallback: Int): String =
    InviteCodes.res(channelCode(), kind)?.let { context.getString(it) } ?: explain(context, fallback)

/** Копирует ссылку в буфер обмена и показывает уведомление. */
fun copyInvite(context: android.content.Context, url: String) {
    // The safe call skips setting the clip when no clipboard service is returned; the copied
    // notice is shown either way.
    context.getSystemService(android.content.ClipboardManager::class.java)
        ?.setPrimaryClip(android.content.ClipData.newPlainText("link", url))
    Notices.show(context.getString(R.string.links_copied))
}

/** Канал — через [shareChannelLink], иначе `ACTION_SEND` с названием чата и ссылкой. */
fun shareInvite(context: android.content.Context, kind: InviteChatKind, chatName: String, url: String) {
    // Channels take their own share path; groups and every other kind build a plain text send
    // intent here.
    if (kind == InviteChatKind.Channel) shareChannelLink(context, chatName, url)
    else {
        // The subject is added only for a non-blank chat name; with a name the text is the group
        // message, a newline, then the URL, and with a blank name it is the URL alone.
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
    // The menu body is a ColumnScope extension, so it is only called inside FalconMenu's content.
    FalconMenu(expanded, onDismiss) { LinkMenuContent(actions, onDismiss, onAction) }
}

// ─── Stateful core ────────────────────────────────────────────────────────────


@Composable
private fun ColumnScope.LinkMenuContent(
    actions: List<LinkAction>,
    onDismiss: () -> Unit,
    onAction: (LinkAction) -> Unit,
) {
    // At most one divider is drawn: before the first Reset or Revoke that is not at the head of
    // the list. For Copy, Share, Reset, Revoke the divider sits before Reset only; for Reset,
    // Revoke it sits before Revoke.
    var sectionOpened = false
    for (action in actions) {
        val isReset = action == LinkAction.Reset || action == LinkAction.Revoke
        // Reset/Revoke get their own section, unless they start the menu.
        if (isReset && !sectionOpened && action != actions.first()) {
            FalconMenuSection()
            sectionOpened = true
        }
        // The when has no else, so each LinkAction needs a branch here giving its label, icon and
        // test tag.
        val (label, icon, tag) = when (action) {
            LinkAction.Copy -> Triple(R.string.links_copy, Icons.Outlined.ContentCopy, "links.menu.copy")
            LinkAction.Share -> Triple(R.string.links_share, Icons.Outlined.IosShare, "links.menu.share")
            LinkAction.Qr -> Triple(R.string.links_qr, Icons.Outlined.QrCode, "links.menu.qr")
            LinkAction.Edit -> Triple(R.string.links_edit, Icons.Outlined.Edit, "links.menu.edit")
            LinkAction.Reset -> Triple(R.string.links_reset, Icons.Outlined.Refresh, "links.menu.reset")
            LinkAction.Revoke -> Triple(R.string.links_revoke, Icons.Outlined.LinkOff, "links.menu.revoke")
        }
        // The click closes the menu before running the action, so an action that opens a dialog or
        // share sheet does not leave the menu open behind it.
        FalconMenuItem(
            stringResource(label),
            icon,
            { onDismiss(); onAction(action) },
            Modifier.testTag(tag),
            isReset,
        )
    }
}

/** The ⋯ button + its menu. Renders nothing when [actions] is empty. */
@Composable
fun MoreButton(tag: String, actions: List<LinkAction>, onAction: (LinkAction) -> Unit) {
    // Returning early means no button, no menu and no reserved space, so callers must add any gap
    // themselves.
    if (actions.isEmpty()) return
    val c = Falcon.colors
    // The open flag is remembered per call site, so each row's button keeps its own menu state.
    var open by remember { mutableStateOf(false) }
    val desc = stringResource(R.string.links_more_a11y)
    // The outer box anchors the dropdown to the button's top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.size(40.dp).clip(CircleShape)
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = desc }.testTag(tag),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.MoreHoriz, null, tint = c.chatsGold) }
        // Dismissing resets the flag; choosing an item also dismisses through LinkMenuContent
        // before onAction runs.
        LinkMenu(open, actions, { open = false }, onAction)
    }
}

/**
 * The link's address field: monospace, centered and middle-ellipsized to fit. When
 * [moreTag] is non-null a "more" button offering [actions] is overlaid at the end;
 * the translucent fill still spans the whole width, with horizontal padding keeping
 * the address clear of that button.
 */
@Composable
fun LinkField(
    url: String, tag: String, moreTag: String?, actions: List<LinkAction>,
    onAction: (LinkAction) -> Unit, dim: Boolean = false,
) {
    // The field is a box so the more button can be layered over the text instead of taking a share
    // of the row's width.
    val colors = Falcon.colors
    // Drop the scheme and render the text scale-to-fit: one line, scaled down to
    // the field instead of cut off, with only the longest links ever ellipsized.
    // Centered in the field; when the URL still doesn't fit, its middle is ellipsized.
    Box(Modifier.fillMaxWidth()) {
        Text(url.removePrefix("https://"),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.chatBarBackground.copy(alpha = 0.6f))
                // Reserve room for the ⋮ button only when it has actions to offer.
                .padding(
                    horizontal = if (moreTag != null && actions.isNotEmpty()) 44.dp else 14.dp,
                    vertical = 13.dp,
                )
                .testTag(tag),
            color = if (dim) colors.textTertiary else colors.textPrimary,
            style = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Monospace),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
            autoSize = shrink(15.sp, 0.7f),
        )
        // With a non-null moreTag but no actions, MoreButton draws nothing, and the padding above
        // falls back to 14dp, so the text uses the full width.
        if (moreTag != null) Box(Modifier.align(Alignment.CenterEnd)) {
            MoreButton(moreTag, actions, onAction)
        }
    }
}

// This file shows part of the invite links screen: a pair of copy and share
// buttons in a row, and a small round badge that shows whether a link works.

@Composable
fun LinkCapsules(copyTag: String, shareTag: String, onCopy: () -> Unit, onShare: () -> Unit) {
    // Both buttons take weight 1f, so they split the row equally after the 10dp gap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The filled copy button uses 12dp vertical padding; the outlined share button below uses
        // 10dp.
        GoldPillButton(
            text = stringResource(R.string.links_copy),
            onClick = onCopy,
            style = PillStyle.Filled,
            modifier = (Modifier).weight(1f).then(Modifier.testTag(copyTag)),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp),
        )
        GoldPillButton(
            text = stringResource(R.string.links_share),
            onClick = onShare,
            style = PillStyle.Outline,
            modifier = (Modifier).weight(1f).then(Modifier.testTag(shareTag)),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
        )
    }
}

// ===========================================================================
//  Переиспользуемые мини-компоненты
// ===========================================================================

@Composable
fun LinkBadge(works: Boolean, size: Dp = 38.dp) {
    // The badge colors depend only on works: gold fill and tint when true, a 14% tertiary fill and
    // tertiary tint when false.
    val colors = Falcon.colors
    val tint = if (works) colors.chatsGold else colors.textTertiary
    // The border reuses the tint at 45% alpha, so its color follows the same works switch.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .then(
                if (works) Modifier.background(colors.tintedGold)
                else Modifier.background(colors.textTertiary.copy(alpha = 0.14f)),
            )
            .border(1.dp, tint.copy(alpha = 0.45f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the badge size, 19dp for the default 38dp, and is decorative, with no
        // description.
        Icon(imageVector = Icons.Outlined.Link, contentDescription = null, modifier = Modifier.size(size * 0.5f), tint = tint)
    }
}

// One tappable row for an invite link with its badge, title, subtitle and more button.
@Composable
fun InviteLinkRow(
    link: InviteLink,
    actions: List<LinkAction>,
    onOpen: () -> Unit,
    onAction: (LinkAction) -> Unit,
    titleOverride: String? = null,
    badge: LinkRequestsBadge = LinkRequestsBadge(false, 0),
) {
    // Titles, subtitle and badge all key off link.kind.works, so a link that no longer works is
    // drawn with muted colors throughout.
    val colors = Falcon.colors
    val ctx = LocalContext.current
    val haptics = rememberHaptics()
    val interactionSource = remember { MutableInteractionSource() }
    val works = link.kind.works
    // Everything in the row is drawn inside CapFontScale with 1.65f.
    CapFontScale(1.65f) {
    // The ripple is turned off and pressAlpha is driven by the same interaction source, so pressed
    // feedback is an alpha change.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource, indication = null,
                role = Role.Button,
                onClick = remember(haptics, onOpen) { { FalconHaptics.tap(haptics); onOpen() } },
            )
            .pressAlpha(interactionSource)
            .heightIn(min = 58.dp)
            .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp)
            .testTag("links.row.${link.id}"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the badge's default 38dp size.
        LinkBadge(works)
        Spacer(Modifier.width(12.dp))
        // The text column takes the weight, so long titles wrap or ellipsize before reaching the
        // more button.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                titleOverride ?: link.title ?: link.link.removePrefix("https://"),
                color = if (works) colors.textPrimary else colors.textSecondary,
                style = FalconType.callout.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                maxLines = if (titleOverride != null || link.title != null) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle joins the link's state with the join-requests badge through the
            // overload that takes a badge.
            Text(
                inviteSubtitleText(ctx, link, badge),
                color = colors.textSecondary, style = FalconType.footnote,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        // The button's test tag is built from the row tag, so tests can find each link's menu by
        // its id.
        MoreButton("links.row.${link.id}.more", actions, onAction)
        // When MoreButton draws nothing, this 8dp spacer adds to the 6dp end padding so the text
        // keeps off the edge.
        if (actions.isEmpty()) Spacer(Modifier.width(8.dp))
    }
    }
}

/** A "+" row that creates a new invite link; dimmed and not clickable when [enabled] is false. */
@Composable
fun CreateLinkRow(enabled: Boolean, tag: String, onClick: () -> Unit) {
    // Mirrors InviteLinkRow's press handling: no ripple, alpha on press and a haptic tap before
    // onClick.
    val colors = Falcon.colors
    val ix = remember { MutableInteractionSource() }
    val haptics = rememberHaptics()
    CapFontScale(1.65f) {
        // When disabled, the click is switched off in clickable and the row is drawn at 45% alpha,
        // so its look and behavior stay in step.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = ix, indication = null, enabled = enabled, role = Role.Button, onClick = remember(haptics, onClick) {
                    {
                        FalconHaptics.tap(haptics)
                        onClick()
                    }
                })
                .pressAlpha(ix)
                .alpha(if (enabled) 1f else 0.45f)
                .heightIn(min = 52.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .testTag(tag),
        ) {
            // Plus glyph in a centered icon box.
            Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                // The 38dp box matches LinkBadge's default size, so the plus lines up with the
                // badges in link rows above or below it.
                Text(text = "+", color = colors.chatsGold, style = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Light))
            }
            Spacer(Modifier.width(12.dp))
            Text(text = stringResource(R.string.links_create), color = colors.chatsGold, style = FalconType.callout.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium))
        }
    }
}


/** One other admin's row; tapping it calls [onOpen]. */
@Composable
fun OtherAdminRow(other: OtherAdmin, onOpen: () -> Unit) {
    // State needed for the press effect and haptics is created here, and the row is drawn by the
    // private content below.
    val colors = Falcon.colors
    val ix = remember { MutableInteractionSource() }
    val haptics = rememberHaptics()
    val admin = other.admin
    CapFontScale(1.65f) {
        // Drawn inside CapFontScale with 1.65f, like the other rows here.
        OtherAdminRowContent(ix, haptics, onOpen, admin, colors, other)
    }
}

/** The drawn row of [OtherAdminRow]: [admin] is the person, [other] carries their link counts. */
@Composable
private fun OtherAdminRowContent(
    rowInteraction: MutableInteractionSource,
    haptic: HapticFeedback,
    onClick: () -> Unit,
    admin: InviteLinkPerson,
    colors: FalconColors,
    other: OtherAdmin,
) {
    // The click gives a haptic tap, then calls onClick; the lambda is not remembered, unlike in
    // InviteLinkRow.
    val person: InviteLinkPerson = admin
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = rowInteraction,
                indication = null,
                role = Role.Button,
                onClick = {
                    FalconHaptics.tap(haptic)
                    onClick()
                },
            )
            .pressAlpha(rowInteraction)
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            // Merge descendants so TalkBack reads the row as one button.
            .semantics(mergeDescendants = true) {}
            .testTag("links.admin.${person.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is keyed by the person's id, display name and avatar path at 36dp.
        Avatar(
            id = person.id,
            name = person.displayName,
            path = person.avatar,
            size = 36.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank display name falls back to the username; the text takes the spare width
                // so the bot badge stays at its end.
                Text(
                    text = person.displayName.ifBlank { person.username },
                    color = colors.textPrimary,
                    style = FalconType.callout.copy(fontSize = 16.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The bot badge follows the name after a 6dp gap only for bots.
                if (person.isBot) {
                    Spacer(Modifier.width(6.dp))
                    BotBadge()
                }
            }
            // Only a positive active count gets the plural; zero or any negative value shows the
            // no-links string. With active 3 the plural form for 3 is shown with that number.
            val countLabel =
                if (other.active > 0) {
                    pluralStringResource(R.plurals.links_admin_count, other.active, other.active)
                } else {
                    stringResource(R.string.links_others_none)
                }
            Text(
                text = countLabel,
                color = colors.textSecondary,
                style = FalconType.footnote,
                maxLines = 1,
            )
        }
        // The trailing chevron is decorative and auto-mirrored, so it points the other way in
        // right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.chatsGold,
            modifier = Modifier.size(22.dp),
        )
    }
}

// Row for one person who joined through an invite link; tapping it calls onOpen.
@Composable
fun JoinerRow(joiner: InviteJoiner, onOpen: () -> Unit) {
    // Unlike the admin and link rows, the click calls onOpen directly, with no haptic tap.
    val c = Falcon.colors
    val context: Context = LocalContext.current
    val source = remember { MutableInteractionSource() }
    // The user's id drives both the avatar and the row's test tag.
    val user = joiner.user
    CapFontScale(1.65f) {
        // Merged semantics let TalkBack read the name and join time as one button.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    role = Role.Button,
                    onClick = onOpen,
                )
                .pressAlpha(source)
                .heightIn(min = 56.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .semantics(mergeDescendants = true) {}
                .testTag("link.joiner.${user.id}"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 40dp avatar, larger than the 36dp one in the admin rows.
            Avatar(user.id, user.displayName, user.avatar, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank display name falls back to the username.
                Text(
                    user.displayName.ifBlank { user.username },
                    style = FalconType.callout.copy(fontSize = 16.sp),
                    color = c.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When joinedAt cannot be parsed, the time line is left out and the row shows only
                // the name.
                parseInstant(joiner.joinedAt)?.let {
                    Text(
                        joinerTime(context, it),
                        style = FalconType.footnote,
                        color = c.textSecondary,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// This file holds a part of the invite links screen: the intro text and the
// joined-count row shown for group and channel invite links.

@Composable
fun LinksIntro(kind: InviteChatKind) {
    // The text choice is Group versus everything else; any kind that is not a group gets the
    // channel text.
    val colors = Falcon.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 72dp gold circle with a 36dp link icon, the same look as LinkBadge when works is true,
        // scaled up.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(colors.tintedGold)
                .border(1.dp, colors.chatsGold.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Link,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = colors.chatsGold,
            )
        }
        // Centered under the icon and kept 32dp from each side by the column's padding.
        Text(
            text = stringResource(
                if (kind == InviteChatKind.Group) R.string.links_intro_group
                else R.string.links_intro_channel,
            ),
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = FalconType.subheadline,
        )
    }
}

/**
 * Picks one of four strings by group or not and by whether uses is positive. A group with 0 uses
 * gets the group none text; a channel with 5 gets the channel text formatted with 5. These use
 * stringResource, not plurals.
 */
@Composable
fun JoinedCounter(kind: InviteChatKind, uses: Int, tag: String, onOpen: () -> Unit) {
    val colors = Falcon.colors
    val label = when {
        kind == InviteChatKind.Group && uses > 0 -> stringResource(R.string.links_joined_group, uses)
        kind == InviteChatKind.Group -> stringResource(R.string.links_joined_none_group)
        uses > 0 -> stringResource(R.string.links_joined_channel, uses)
        else -> stringResource(R.string.links_joined_none_channel)
    }
    // The clip comes before clickable so the press area is rounded, and the padding inside it
    // makes the text and chevron part of the target.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.textSecondary,
            style = FalconType.footnote,
        )
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.textSecondary,
        )
    }
}

/**
 * ignoreUnknownKeys lets saved state decode even if it holds fields that InviteLink does not
 * declare.
 */
private val linkStateJson = Json { ignoreUnknownKeys = true }
/**
 * Saves a link as JSON and a null link as null; on restore, JSON that fails to decode gives null
 * instead of throwing.
 */
val InviteLinkSaver = Saver<InviteLink?, String>(
	save = { it?.let { link -> linkStateJson.encodeToString(InviteLink.serializer(), link) } },
	restore = { raw -> runCatching { linkStateJson.decodeFromString(InviteLink.serializer(), raw) }.getOrNull() },
)

// A new link is saved as "new", an existing one as its JSON.
internal val EditTargetSaver = Saver<EditTarget?, String>(
	save = {
		when (it) {
			// A null target saves as null, so there is nothing to restore.
			null -> null
			// A link encodes as a JSON object starting with a brace, so it can never equal the
			// plain "new" marker; restore checks for that marker before decoding.
			EditTarget.New -> "new"
			is EditTarget.Existing -> linkStateJson.encodeToString(InviteLink.serializer(), it.link)
		}
	},
	restore = { raw ->
		if (raw == "new") EditTarget.New else runCatching { EditTarget.Existing(linkStateJson.decodeFromString(InviteLink.serializer(), raw)) }.getOrNull()
	},
)

/**
 * A full-width danger-colored notice for hidden links, tagged for tests.
 */
@Composable fun HiddenBanner() {
	// The first padding is the outer margin; clip and background apply inside it, then the second
	// padding insets the text 14dp by 10dp within the tinted box.
	Text(
		stringResource(R.string.links_hidden),
		Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
			.clip(RoundedCornerShape(12.dp)).background(Falcon.colors.danger.copy(alpha = .12f))
			.padding(horizontal = 14.dp, vertical = 10.dp).testTag("links.hidden"),
		color = Falcon.colors.danger, textAlign = TextAlign.Center, style = FalconType.footnote.copy(fontWeight = FontWeight.Medium),
	)
}

/**
 * Delegates to GoldRow with destructive set, passing text, tag and click through unchanged.
 */
@Composable
fun DangerRow(text: String, tag: String, onClick: () -> Unit) {
	GoldRow(text, tag, destructive = true, onClick = onClick)
}

/**
 * Only a primary link that is not the user's own gets the RevokeOther prompt. A primary link of
 * the user's own, or any non-primary link, gets the plain Revoke prompt.
 */
fun askRevoke(link: InviteLink): LinkAsk = if (link.isPrimary && !link.mine) LinkAsk.RevokeOther(link) else LinkAsk.Revoke(link)

/**
 * Maps each ask to a title, body and confirm label, then shows one destructive alert with a cancel
 * button.
 */
@Composable
fun LinkAskDialog(ask: LinkAsk, kind: InviteChatKind, onDismiss: () -> Unit, onConfirm: () -> Unit) {
	// The body text is chosen by group versus channel for every ask except DeleteAll, which has
	// one text for both.
	val group = kind == InviteChatKind.Group
	// The when has no else, so each LinkAsk case needs its own triple here.
	val (title, text, action) = when (ask) {
		LinkAsk.Reset -> Triple(R.string.links_reset_q, if (group) R.string.links_reset_text_group else R.string.links_reset_text_channel, R.string.links_reset_action)
		is LinkAsk.Revoke -> Triple(R.string.links_revoke_q, if (group) R.string.links_revoke_text_group else R.string.links_revoke_text_channel, R.string.links_action_revoke)
		is LinkAsk.RevokeOther -> Triple(R.string.links_revoke_other_q, if (group) R.string.links_revoke_other_text_group else R.string.links_revoke_other_text_channel, R.string.links_action_revoke)
		is LinkAsk.Delete -> Triple(R.string.links_delete_q, if (group) R.string.links_delete_text_group else R.string.links_delete_text_channel, R.string.links_action_delete)
		is LinkAsk.DeleteAll -> Triple(R.string.links_delete_all_q, R.string.links_delete_all_text, R.string.links_action_delete_all)
	}
	// Every ask is shown as destructive; onConfirm and onDismiss pass straight to FalconAlert.
	FalconAlert(stringResource(title), onDismiss, message = stringResource(text), confirmLabel = stringResource(action), onConfirm = onConfirm, destructive = true, dismissTitle = stringResource(R.string.links_action_cancel))
}
