/*
 * Supports a channel info screen: helpers that call the app's API to fetch the invite link, change
 * muting and auto-delete, or leave; composables that draw its header, action cards, sound menu,
 * link and about cards, admin list and latest-post card; and small helpers for admin checks, post
 * stamps and sharing. The screen owns MutableState holders such as linkState, chat, the menu and
 * confirm flags, and busy markers, and passes them in. Coroutines launched here write results back
 * into those holders and report through Notices. Each menu click handler sets menuOpen to false
 * before it acts or launches work, so the menu is closed by the time a coroutine finishes.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.TextLayoutResult
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.mainChatInvite
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.data.ChannelLinks
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.data.Message
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection
import org.lorvavex.app.ui.common.FalconSubmenu
import android.content.Intent
import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import java.util.Locale
import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.channelSubscriberCount
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.CapFontScale
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.design.avatarGradient
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import org.lorvavex.app.ui.common.FalconMenu
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.shrink
import org.lorvavex.app.ui.common.pressAlpha
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import org.lorvavex.app.design.FalconColors
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.lorvavex.app.ui.chat.bubbleText
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight

// Returns the channel's main invite link, fetching it if needed. Only admins may fetch it;
// everyone else gets null.
internal suspend fun ensureLink(
  linkState: MutableState<LinkState>,
  chat: MutableState<Chat?>,
  myId: MutableState<String>,
  app: AppContainer,
  chatId: String,
  context: Context,
): String? {
  (linkState.value as? LinkState.Ready)?.let { return it.url }
  // Reads a snapshot of the chat. While it is still null the caller is treated as a non-admin and
  // gets null.
  val current = chat.value
  // Admin rights are checked before any network call, so a subscriber never moves linkState to
  // Loading or Failed.
  val isAdmin = current != null && amChannelAdmin(current, myId.value)
  // Non-admins get null without a notice; callers such as shareLink then do nothing.
  if (!isAdmin) return null
  // Loading is set before the request so link cards can show their loading text while it runs.
  linkState.value = LinkState.Loading
  // Only a Ready state short-circuits later calls. A failure leaves Failed and shows a notice, so
  // the next call asks the server again instead of returning a cached error.
  return runCatching { app.api.mainChatInvite(chatId) }.fold(
    onSuccess = { invite ->
      linkState.value = LinkState.Ready(invite.url)
      invite.url
    },
    onFailure = { e ->
      linkState.value = LinkState.Failed
      Notices.show(e.explain(context, R.string.chinfo_link_failed))
      null
    },
  )
}

// Reloads the channel on every resume and cancels the load on pause or dispose.
private fun LifecycleResumePauseEffectScope.reloadOnResume(
  scope: CoroutineScope,
  myId: MutableState<String>,
  app: AppContainer,
  chat: MutableState<Chat?>,
  chatId: String,
  loadFailed: MutableState<String?>,
  context: Context,
): LifecyclePauseOrDisposeEffectResult {
  // The reload runs in the given scope, but its Job is kept so the pause-or-dispose callback can
  // cancel it. A reload still running when the screen pauses then stops writing into chat and
  // loadFailed.
  val job = scope.launch { reload(app, myId, chatId, chat, loadFailed, context, false) }
  return onPauseOrDispose { job.cancel() }
}

/**
 * Sends a mute span for the chat, then patches only the caller's own member entry with the
 * server's answer. muteBusy acts as a one-at-a-time guard, so taps during a request are ignored.
 */
internal fun setMute(
  target: Chat?,
  scope: CoroutineScope,
  muteBusy: MutableState<Boolean>,
  app: AppContainer,
  chatId: String,
  context: Context,
  onChanged: () -> Unit,
  myId: MutableState<String>,
  chat: MutableState<Chat?>,
  seconds: Int,
) {
  // With no loaded chat, or a request already in flight, this returns without a notice and without
  // touching muteBusy.
  if (target == null || muteBusy.value) return
  // muteBusy is raised synchronously, before the coroutine starts, so a second tap in the same
  // frame already sees it.
  muteBusy.value = true
  // seconds goes to the API unchanged; SoundTile passes 0 for unmute and a span's or item's own
  // seconds otherwise.
  scope.launch {
    // runCatching turns any API exception into the onFailure branch, so muteBusy is reset below in
    // both outcomes.
    runCatching { app.api.setMute(chatId, seconds) }
      .onSuccess { state ->
        // Reflect the new mute state on our own member entry.
        chat.value = target.copy(
          members = target.members.map { member ->
            if (member.userId == myId.value) {
              // isMuted and mutedUntil are taken from the server's reply, not derived from
              // seconds, so the tile and the "until" label show what the server actually stored.
              member.copy(isMuted = state.isMuted, mutedUntil = state.mutedUntil)
            } else {
              // Other members are kept as they are; the copy only replaces the caller's entry.
              member
            }
          },
        )
        // The notice text follows the returned state, not the requested seconds.
        Notices.show(
          context.getString(if (state.isMuted) R.string.chinfo_muted else R.string.chinfo_unmuted),
        )
        // onChanged runs only after chat.value has been updated, so the callback already sees the
        // new member state.
        onChanged()
      }
      .onFailure { e -> Notices.show(e.explain(context, R.string.chinfo_mute_failed)) }
    // This line runs after either branch, so the busy flag is lowered after success and after
    // failure alike.
    muteBusy.value = false
  }
}

/**
 * Puts the url on the clipboard as plain text under the label "link", then confirms with a notice.
 */
private fun copyLink(context: Context, url: String) {
  // getSystemService can return null here, which the safe call turns into a skipped clipboard
  // write.
  context.getSystemService(ClipboardManager::class.java)
    ?.setPrimaryClip(ClipData.newPlainText("link", url))
  // The confirmation is shown on every call, separately from the clipboard write above.
  Notices.show(context.getString(R.string.chinfo_link_copied))
}

/**
 * Sends a new auto-delete period, announces the result and, on success, reloads the chat so
 * autoDeleteSeconds on screen matches the server.
 */
internal fun applyAutoDelete(
  scope: CoroutineScope,
  app: AppContainer,
  chatId: String,
  context: Context,
  myId: MutableState<String>,
  chat: MutableState<Chat?>,
  loadFailed: MutableState<String?>,
  seconds: Int,
) {
  // The request runs in the caller's scope and does not block the click that started it.
  scope.launch {
    // A non-positive period turns auto-delete off.
    runCatching { app.api.setAutoDelete(chatId, seconds.takeIf { it > 0 }) }
      .onSuccess {
        // Only exactly 0 picks the "off" message. A positive value, such as 86400, is formatted by
        // autoDeleteSpan into the "now on" message.
        val message = if (seconds == 0) {
          context.getString(R.string.chinfo_autodelete_now_off)
        } else {
          // autoDeleteSpan is given the same seconds that were sent, so the notice names the
          // period the server accepted.
          context.getString(R.string.chinfo_autodelete_now_on, autoDeleteSpan(context, seconds))
        }
        Notices.show(message)
        // The reload runs after the notice, in the same coroutine, and its last argument is true
        // here, unlike the resume reload.
        reload(app, myId, chatId, chat, loadFailed, context, true)
      }
      .onFailure { e -> Notices.show(e.explain(context, R.string.group_autodelete_failed)) }
  }
}

/** Leaves the channel; on success the chat and its stored link are forgotten locally. */
internal fun leave(scope: CoroutineScope, container: AppContainer, chatId: String, context: Context, onLeft: () -> Unit) {
    // The leave request runs in the caller's scope. Local cleanup and onLeft happen only after the
    // server accepts it.
    scope.launch {
        // A failing leaveChat goes to onFailure, and then nothing local is removed.
        runCatching { container.api.leaveChat(chatId) }
            .onSuccess {
                // The chat is removed from local data before its stored channel link is dropped.
                // Both steps happen before any navigation that onLeft may trigger.
                forgetChat(container, chatId)
                // Drops the channel link stored on this device for the chat id.
                ChannelLinks.forget(context, chatId)
                // The notice is shown before onLeft, so it is queued while the screen is still
                // attached.
                Notices.show(context.getString(R.string.group_left_channel))
                // onLeft is called last and only on success, so the caller never leaves the screen
                // after a failed request.
                onLeft()
            }
            .onFailure { e ->
                Notices.show(e.explain(context, R.string.group_leave_failed))
            }
    }
}

/** Makes sure an invite link exists, then opens the share sheet for it. */
internal fun shareLink(
    scope: CoroutineScope, context: Context, chat: Chat?,
    linkState: MutableState<LinkState>, chatState: MutableState<Chat?>,
    myIdState: MutableState<String>, container: AppContainer, chatId: String,
) {
    // ensureLink suspends, so the whole share runs inside a launched coroutine.
    scope.launch {
        // A null result covers non-admins without a Ready link and failed fetches. A failure has
        // already shown its notice, and the share sheet is then skipped.
        val url = ensureLink(linkState, chatState, myIdState, container, chatId, context)
            ?: return@launch
        // A null chat or name becomes an empty string, and shareChannelLink then drops both the
        // subject and the message line.
        shareChannelLink(context, chat?.name ?: "", url)
    }
}

// Builds the more-menu items of the channel info screen and their click handlers.
@Composable
fun ColumnScope.ChannelMoreMenu(
    isOwner: Boolean,
    linkState: MutableState<LinkState>,
    lastMessage: MutableState<Message?>,
    profile: MutableState<String>,
    canFetchHistory: Boolean,
    onSearchClick: () -> Unit,
    scope: CoroutineScope,
    chat: MutableState<Chat?>,
    container: AppContainer,
    myId: String,
    context: Context,
    loaded: Chat,
    onFilesClick: () -> Unit,
    onStatsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    menuOpen: MutableState<Boolean>,
    copiedTag: MutableState<String?>,
    autoDeleteTarget: MutableState<Int?>,
    clearConfirmOpen: MutableState<Boolean>,
    qrLink: MutableState<Boolean>,
    leaveConfirmOpen: MutableState<Boolean>,
    reportContextLoading: MutableState<Boolean>,
    reportContext: MutableState<Message?>,
) {
    // A link counts as present only in the Ready state; Loading, None and Failed all leave
    // channelLink null.
    val readyLink = linkState.value as? LinkState.Ready
    // The url is used only as a hasLink flag for building the menu.
    val channelLink = readyLink?.url
    // Only a non-owner can report, and only a message sent by someone else.
    val reportTarget = lastMessage.value
        ?.takeIf { !isOwner && it.senderId != profile.value }
    // The owner never gets Report. Anyone else gets it if older history can be fetched or there is
    // a foreign latest post. Example: not owner, canFetchHistory false, last message sent by the
    // viewer, so reportTarget is null and Report is disabled.
    val reportEnabled = !isOwner && (canFetchHistory || reportTarget != null)
    // channelMoreMenu returns the sections as a list of item lists; this code only renders what it
    // returns.
    val items = channelMoreMenu(
        admin = isOwner,
        hasLink = channelLink != null,
        canReport = reportEnabled,
    )
    // A FalconMenuSection divider goes between sections, never before the first one.
    items.forEachIndexed { index, sectionAllowed ->
        if (index > 0) FalconMenuSection()
        sectionAllowed.forEach { allowed ->
            val modifier = Modifier.testTag(allowed.tag)
            // Every branch builds its label with stringResource and wraps its action in remember,
            // so the click lambdas stay stable across recompositions.
            when (allowed) {
                ChannelMoreItem.Search -> {
                    val label = stringResource(R.string.chinfo_menu_search)
                    // Keyed on onSearchClick, so a new callback from the caller replaces the
                    // cached lambda. The menu is closed before the callback runs.
                    val close = remember(onSearchClick) { { menuOpen.value = false; onSearchClick() } }
                    FalconMenuItem(title = label, icon = Icons.Outlined.Search, onClick = close, modifier = modifier)
                }
                ChannelMoreItem.Share -> {
                    val label = stringResource(R.string.chinfo_menu_share_link)
                    // The remember keys cover the values the share lambda reads, so it is rebuilt
                    // when the chat or link holder changes.
                    val share = remember(scope, linkState, chat, container, myId, context, loaded) {
                        {
                            // The menu closes at once; the share sheet appears only after
                            // shareLink's coroutine has a link.
                            menuOpen.value = false
                            // shareLink does its work in its own coroutine, so the click returns
                            // immediately.
                            shareLink(scope, context, loaded, linkState, chat, profile, container, myId)
                        }
                    }
                    FalconMenuItem(title = label, icon = Icons.Outlined.IosShare, onClick = share, modifier = modifier)
                }
                ChannelMoreItem.Qr -> {
                    val label = stringResource(R.string.chinfo_menu_qr)
                    // Rebuilt when any of its inputs change, like the share lambda above.
                    val qr = remember(scope, linkState, chat, container, myId, context) {
                        {
                            menuOpen.value = false
                            // ensureLinkAndShowQr suspends, so it is launched in the screen's
                            // scope rather than run in the click.
                            scope.launch { ensureLinkAndShowQr(linkState, chat, profile, container, myId, context, qrLink) }
                            // An explicit Unit makes the lambda return Unit instead of the Job
                            // from launch, which matches onClick's type.
                            Unit
                        }
                    }
                    FalconMenuItem(title = label, icon = Icons.Outlined.QrCode, onClick = qr, modifier = modifier)
                }
                ChannelMoreItem.Files -> {
                    val label = stringResource(R.string.chinfo_menu_files)
                    // Same close-then-navigate pattern as Search, keyed on the caller's callback.
                    val files = remember(onFilesClick) { { menuOpen.value = false; onFilesClick() } }
                    FalconMenuItem(title = label, icon = Icons.Outlined.PhotoLibrary, onClick = files, modifier = modifier)
                }
                ChannelMoreItem.Stats -> {
                    val label = stringResource(R.string.chinfo_menu_stats)
                    // Closes the menu, then hands control to the stats callback.
                    val stats = remember(onStatsClick) { { menuOpen.value = false; onStatsClick() } }
                    FalconMenuItem(title = label, icon = Icons.Outlined.BarChart, onClick = stats, modifier = modifier)
                }
                ChannelMoreItem.SettingsInfo -> {
                    val label = stringResource(R.string.chinfo_settings)
                    // Opens the settings or info screen through the caller after closing the menu.
                    val settings = remember(onSettingsClick) { { menuOpen.value = false; onSettingsClick() } }
                    FalconMenuItem(title = label, icon = Icons.Outlined.Info, onClick = settings, modifier = modifier)
                }
                ChannelMoreItem.AutoDelete -> {
                    val title = stringResource(R.string.chinfo_menu_autodelete)
                    // The submenu lists one entry per autoDeleteSteps value, and the current
                    // period is checked.
                    FalconSubmenu(title = title, icon = Icons.Outlined.Timer, modifier = modifier) {
                        // Each step value gets its own remembered lambda, keyed on that value and
                        // on the loaded chat.
                        autoDeleteSteps.forEach { value ->
                            val label = autoDeleteTitle(value)
                            // The check mark follows the loaded chat's autoDeleteSeconds, so it
                            // only moves after a reload.
                            val current = value == loaded.autoDeleteSeconds
                            val pick = remember(value, loaded, scope, container, myId, context, chat) {
                                {
                                    menuOpen.value = false
                                    // autoDeleteChoice compares the picked value with the current
                                    // one: Same does nothing, TurnOff applies at once, and Confirm
                                    // only records the value.
                                    when (autoDeleteChoice(value, loaded.autoDeleteSeconds)) {
                                        AutoDeleteChoice.Same -> Unit
                                        AutoDeleteChoice.TurnOff -> applyAutoDelete(scope, container, myId, context, profile, chat, copiedTag, 0)
                                        // Confirm stores the value in autoDeleteTarget and sends
                                        // nothing; applying it is left to whoever watches that
                                        // holder.
                                        AutoDeleteChoice.Confirm -> { autoDeleteTarget.value = value }
                                    }
                                }
                            }
                            // No icon and no test tag are passed here; the checked flag is what
                            // marks the active period.
                            FalconMenuItem(title = label, icon = null, onClick = pick, checked = current)
                        }
                    }
                }
                ChannelMoreItem.Clear -> {
                    val label = stringResource(R.string.chinfo_menu_clear)
                    // Clear does not act directly; it only raises clearConfirmOpen after closing
                    // the menu. With no remember keys the lambda is built once, and it reads only
                    // the stable state holders.
                    val clear = remember { { menuOpen.value = false; clearConfirmOpen.value = true } }
                    FalconMenuItem(title = label, icon = Icons.Outlined.DeleteSweep, onClick = clear, modifier = modifier)
                }
                ChannelMoreItem.Leave -> {
                    val label = stringResource(R.string.group_leave_channel)
                    // Leave also goes through a confirmation flag and never calls leave() from the
                    // menu itself.
                    val leave = remember { { menuOpen.value = false; leaveConfirmOpen.value = true } }
                    // destructive = true marks this entry as the destructive one in the menu.
                    FalconMenuItem(
                        title = label, icon = Icons.AutoMirrored.Filled.Logout, destructive = true, onClick = leave,
                        modifier = modifier,
                    )
                }
                ChannelMoreItem.Report -> {
                    val label = stringResource(R.string.profile_report)
                    // The report target is copied into a local so the remembered lambda captures
                    // the value from this composition.
                    val target = reportTarget
                    // Keyed on canFetchHistory and reportTarget, so a new latest post produces a
                    // fresh handler.
                    val report = remember(canFetchHistory, reportTarget) {
                        { onReportClick(target, menuOpen, canFetchHistory, reportContextLoading, reportContext) }
                    }
                    // Report is also marked destructive.
                    FalconMenuItem(
                        title = label, icon = Icons.Outlined.Flag, destructive = true, onClick = report,
                        modifier = modifier,
                    )
                }
            }
        }
    }
}

/** Админ ли текущий пользователь: роль первого участника с этим id — «admin». */
fun amChannelAdmin(chat: Chat, myId: String): Boolean {
    // An empty id always counts as non-admin, even if some member has an empty userId.
    if (myId.isEmpty()) return false
    // Only the first member with a matching userId is checked, and the role must be exactly
    // "admin", case included. A missing member gives null, which is not equal to "admin".
    return chat.members.firstOrNull { it.userId == myId }?.role == "admin"
}

/** Число админов: участники из каунтеров минус подписчики,
 *  иначе считаем локально по роли. */
fun channelAdminCount(chat: Chat): Int {
    // A zero or negative member count is treated as absent, which sends the calculation to the
    // local fallback.
    val totalMembers = chat.counts?.members?.takeIf { it > 0 }
    // The server's explicit subscriber count, if given.
    val explicitSubs = chat.subscriberCount
    // With both counts present, admins are whatever members are not subscribers. Example: 120
    // members and 117 subscribers give 3; 117 and 117 give 0, which is raised to 1.
    return if (totalMembers != null && explicitSubs != null) {
        (totalMembers - explicitSubs).coerceAtLeast(1)
    } else {
        // Fallback: counts members whose role is exactly "admin" in the loaded list, again never
        // below 1.
        chat.members.count { it.role == "admin" }.coerceAtLeast(1)
    }
}

/** Последний пост канала = самое свежее сообщение, не коммент/удалённое/pending/отложенное/бот. */
fun latestChannelPost(messages: List<Message>): Message? =
    messages.filter {
        // Comments, deleted, pending, scheduled and bot-notice messages are all dropped before the
        // maximum is taken. An empty result gives null, and ties on createdAt keep the first one
        // found.
        !it.isComment && !it.isDeleted && !it.pending &&
            it.scheduledAt == null && it.botNotice == null
    }.maxByOrNull { it.createdAt }

/** Штамп лентовой карточки: «11:03» сегодня · короткий день/дата. */
fun channelPostStamp(res: Resources, iso: String?): String {
    // Uses the first configured locale, or the JVM default when the list is empty.
    val locale = res.configuration.locales.takeIf { !it.isEmpty }?.get(0) ?: Locale.getDefault()
    // Delegates to the locale-based overload with the system zone and today's date.
    return channelPostStamp(locale, iso)
}

/**
 * zone and today are parameters with defaults, so tests can pin the clock and time zone.
 */
fun channelPostStamp(
    locale: Locale,
    iso: String?,
    zone: ZoneId = ZoneId.systemDefault(),
    today: java.time.LocalDate = java.time.LocalDate.now(zone)
): String {
    // A null or unparseable timestamp gives an empty stamp instead of throwing.
    val zdt = Dates.parse(iso, zone) ?: return ""
    // Counts calendar days between local dates in the zone, not 24-hour periods. Example: a post
    // at 23:50 yesterday seen at 00:10 today gives 1, so it shows a weekday, not a time.
    val days = java.time.temporal.ChronoUnit.DAYS.between(zdt.toLocalDate(), today)
    return when {
        // Zero or negative covers today and any future timestamp, and both show the time of day.
        days <= 0L -> Dates.time(zdt)
        // One to six days back shows the short weekday, uppercased with the same locale.
        days < 7L -> shortWeekday(zdt.dayOfWeek, locale).uppercase(locale)
        else -> Dates.shortDate(zdt)
    }
}

/** Системный шаринг ссылки канала. */
fun shareChannelLink(context: Context, name: String, url: String) {
    // Builds a plain-text ACTION_SEND intent and wraps it in a chooser, so the user picks the
    // target app.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // A blank name adds no subject at all rather than an empty one.
        if (name.isNotBlank()) putExtra(Intent.EXTRA_SUBJECT, name)
        // The text is the formatted share line and the url on separate lines, or just the url when
        // the name is blank.
        putExtra(
            Intent.EXTRA_TEXT,
            listOfNotNull(
                if (name.isNotBlank()) context.getString(R.string.chinfo_share_message, name) else null,
                url
            ).joinToString("\n")
        )
    }
    // createChooser gets a null title. runCatching keeps a failing startActivity from crashing the
    // screen, and any such failure is silent.
    runCatching { context.startActivity(Intent.createChooser(send, null)) }
}

// Компактная шапка канала: имя Title1 bold, «N подписчиков» под ним.
@Composable
internal fun ChannelHeader(
    chat: Chat,
    avatarSize: Dp,
    compact: Boolean,
    onOpenAvatar: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // The colors are read once, so the name and count share the current theme.
    val colors = Falcon.colors
    // The subscriber count comes from the shared data helper, and the same number feeds the plural
    // choice and its argument.
    val subscribers = channelSubscriberCount(chat)
    // The Box sizes itself to the Column; the backdrop then fills that same area.
    Box(modifier = modifier.fillMaxWidth()) {
        // matchParentSize keeps the backdrop from affecting the header's measured size, so it
        // simply covers whatever height the avatar and text need.
        ChannelBackdrop(chat, Modifier.matchParentSize())
        // statusBarsPadding pushes the content below the status bar while the backdrop still
        // paints behind it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = if (compact) 6.dp else 10.dp, bottom = if (compact) 14.dp else 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The avatar's click is forwarded as given; a null onOpenAvatar goes through
            // unchanged.
            GoldRingAvatar(chat, avatarSize, onOpenAvatar)
            Spacer(Modifier.height(if (compact) 12.dp else 14.dp))
            // Limits font scaling to 1.24x, so large system text cannot push the two-line name far
            // beyond its layout.
            CapFontScale(1.24f) {
                Text(
                    chat.name.orEmpty(),
                    style = FalconType.title1.copy(
                        fontSize = (if (compact) 24 else 27).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = (if (compact) 29 else 32).sp
                    ),
                    color = colors.textPrimary,
                    textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 24.dp).testTag("channel.name")
                )
                Spacer(Modifier.height(2.dp))
                // Subscribers is passed as both the plural quantity and the format argument.
                Text(
                    pluralStringResource(R.plurals.plural_subscribers, subscribers, subscribers),
                    style = FalconType.callout, color = colors.textSecondary,
                    modifier = Modifier.testTag("channel.subscribers.count")
                )
            }
        }
    }
}

/**
 * Layers, from back to front: a tiny blurred copy of the avatar or a gradient, a vertical scrim in
 * the bar's background color, and gold arcs with a glow drawn in drawBehind.
 */
@Composable
private fun ChannelBackdrop(chat: Chat, modifier: Modifier) {
    // Paint the chat avatar, blurred, behind the header; fall back to the avatar gradient.
    val colors = Falcon.colors
    // The context is needed to build the Coil image request.
    val context = LocalContext.current
    // MediaAccess.url turns the chat's avatar reference into a loadable url; a null or blank
    // result selects the gradient branch.
    val wallpaper = MediaAccess.url(chat.avatar)
    // The tint applies only to the gradient fallback: 0.3 in dark themes, 0.18 in light.
    val backdropTint = if (colors.isDark) 0.3f else 0.18f
    // The gold and bar colors are captured here so the drawBehind lambda below reads plain values.
    val chatsGold = colors.chatsGold
    val chatBarBackground = colors.chatBarBackground

    Box(modifier = modifier) {
        if (!wallpaper.isNullOrBlank()) {
            // The request is cached per context and url, so recomposition does not start a new
            // load.
            val backdropRequest = remember(context, wallpaper) {
                // size(32) asks Coil for a bitmap about 32px across; the heavy blur and Crop
                // scaling hide the low resolution, and decoding stays cheap.
                ImageRequest.Builder(context).data(wallpaper).size(32).build()
            }
            // Dark themes desaturate (saturation × 0.75) and dim (scale × 0.7) the image.
            val wallpaperFilter = remember(colors.isDark) {
                // The light theme gets no color filter at all, only the lower alpha below.
                if (colors.isDark) {
                    val matrix = ColorMatrix()
                    matrix.setToSaturation(0.75f)
                    val dim = ColorMatrix()
                    dim.setToScale(0.7f, 0.7f, 0.7f, 1f)
                    // timesAssign multiplies the saturation matrix by the dimming one, so a single
                    // filter does both.
                    matrix.timesAssign(dim)
                    ColorFilter.colorMatrix(matrix)
                } else null
            }
            // Alpha is 0.45 in dark themes and 0.26 in light, before the scrim is drawn on top.
            AsyncImage(
                model = backdropRequest,
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(36.dp) else Modifier),
                contentScale = ContentScale.Crop,
                alpha = if (colors.isDark) 0.45f else 0.26f,
                colorFilter = wallpaperFilter
            )
        } else {
            // The fallback gradient is derived from the chat id, so a given chat always gets the
            // same colors.
            Box(
                Modifier
                    .matchParentSize()
                    .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(36.dp) else Modifier)
                    .background(avatarGradient(chat.id), alpha = backdropTint)
            )
        }
        // Scrim so text stays readable.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to chatBarBackground.copy(alpha = if (colors.isDark) .56f else .45f),
                        0.6f to chatBarBackground.copy(alpha = if (colors.isDark) .78f else .7f),
                        1f to chatBarBackground
                    )
                )
        )
        // ── Falcon sweep motif ─────────────────────────────
        // Gold arcs sweeping across the header plus a soft glow; full strength
        // on the dark theme, softened on the light one.
        Box(
            Modifier
                .matchParentSize()
                .drawBehind {
                    // Everything below is sized from the header's measured width and height, so
                    // the motif scales with the header.
                    val w = size.width
                    val h = size.height
                    // Arc centre just past the bottom-right corner, radius spanning the frame.
                    val centre = Offset(w * 1.04f, h * 1.02f)
                    val outerRadius = w * 0.98f
                    val gradientTo = Offset(w, 0f)
                    // A diagonal brush from the bottom-left to the top-right corner, transparent
                    // at both ends and strongest at 35% of the way.
                    val sweep = Brush.linearGradient(
                        0f to Color.Transparent,
                        0.35f to chatsGold.copy(alpha = 0.9f),
                        0.7f to chatsGold.copy(alpha = 0.35f),
                        1f to Color.Transparent,
                        start = Offset(0f, h),
                        end = gradientTo
                    )
                    // The light theme scales every alpha below by 0.55.
                    val intensity = if (colors.isDark) 1f else .55f
                    val arcTopLeft = Offset(centre.x - outerRadius, centre.y - outerRadius)
                    // Compose draws the arc inside this bounding square, which is the circle
                    // around centre.
                    val arcSize = Size(outerRadius * 2f, outerRadius * 2f)
                    val arcSweep = 95f
                    // Angles run clockwise from 3 o'clock, so 180° starts at 9 o'clock, and a 95°
                    // sweep ends just past 12 o'clock.
                    val arcStart = 180f
                    // A wide, faint 18dp stroke acts as a halo under the thin line drawn next on
                    // the same path.
                    drawArc(
                        brush = sweep,
                        startAngle = arcStart,
                        sweepAngle = arcSweep,
                        useCenter = false,
                        topLeft = arcTopLeft,
                        size = arcSize,
                        alpha = .16f * intensity,
                        style = Stroke(width = 18.dp.toPx())
                    )
                    // The same path again as a 1.4dp line at 0.85 alpha, the bright edge on top of
                    // the halo.
                    drawArc(
                        brush = sweep,
                        startAngle = arcStart,
                        sweepAngle = arcSweep,
                        useCenter = false,
                        topLeft = arcTopLeft,
                        size = arcSize,
                        alpha = .85f * intensity,
                        style = Stroke(width = 1.4.dp.toPx())
                    )
                    // Second, wider sweep.
                    val inner = outerRadius * 1.18f
                    // Radius 1.18 times the first one, starting 10° later and sweeping 80°, so a
                    // fainter 1dp arc runs outside the first pair.
                    drawArc(
                        brush = sweep,
                        startAngle = arcStart + 10f,
                        sweepAngle = arcSweep - 15f,
                        useCenter = false,
                        topLeft = Offset(centre.x - inner, centre.y - inner),
                        size = Size(inner * 2f, inner * 2f),
                        alpha = .30f * intensity,
                        style = Stroke(width = 1.0.dp.toPx())
                    )
                    // Soft gold glow in the upper middle of the header.
                    val core = Offset(w * 0.5f, h * 0.38f)
                    // The gradient radius equals the drawn circle's radius, so the glow fades to
                    // transparent exactly at its edge.
                    val coreGlow = Brush.radialGradient(
                        listOf(chatsGold.copy(alpha = .20f * intensity), Color.Transparent),
                        center = core,
                        radius = w * 0.42f
                    )
                    // The circle is centred at half width and 38% of height.
                    drawCircle(coreGlow, radius = w * 0.42f, center = core)
                }
        )
    }
}

// Gold-ringed avatar for a chat; delegates to the id/name/avatar overload.
@Composable
fun GoldRingAvatar(chat: Chat, size: Dp, onClick: (() -> Unit)? = null) =
    GoldRingAvatar(chat.id, chat.name ?: "", chat.avatar, size, onClick)

/**
 * A sound action card that opens a FalconMenu with an optional "muted until" line, then mute
 * spans, mute forever or unmute. Every choice is reported as seconds through onPick, and opening
 * and dismissing are left to the caller.
 */
@Composable
internal fun SoundTile(
    admin: Boolean,
    muted: Boolean,
    mutedUntil: String?,
    compact: Boolean,
    open: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
    modifier: Modifier,
) {
    // The colors are used only for the "until" footnote inside the menu.
    val colors = Falcon.colors
    val context = LocalContext.current
    // The accessibility label depends on the current mute state.
    val a11y = stringResource(
        if (muted) R.string.chinfo_sound_on_a11y else R.string.chinfo_sound_off_a11y,
    )
    // The Box makes the card the anchor for the menu that follows it.
    Box(modifier) {
        // The card anchors the menu; its bell is crossed out while muted.
        ChannelActionCard(
            icon = if (muted) Icons.Filled.NotificationsOff else Icons.Filled.Notifications,
            title = stringResource(
                if (admin) R.string.chinfo_admin_sound else R.string.chinfo_action_sound,
            ),
            modifier = Modifier.fillMaxWidth().testTag("channel.action.sound"),
            a11y = a11y,
            admin = admin,
            compact = compact,
            onClick = { onOpen() },
        )
        // Visibility is driven only by open; the menu does not close itself after a pick.
        FalconMenu(expanded = open, onDismiss = onDismiss) {
            // The locale comes from the first configured locale, or the default when the list is
            // empty, as in channelPostStamp.
            val locale = context.resources.configuration.locales
                .takeIf { !it.isEmpty }?.get(0) ?: Locale.getDefault()
            // The label is computed only while muted; a null result hides both the line and its
            // divider.
            val until = if (muted) channelMutedUntilLabel(mutedUntil, locale) else null
            if (until != null) {
                Text(
                    stringResource(R.string.chinfo_sound_until, until),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("sound.until"),
                    color = colors.textSecondary,
                    style = FalconType.footnote,
                )
                // The divider separates the info line from the actions.
                FalconMenuSection()
            }
            // channelSoundMenu(muted) decides which items appear, and items without a branch here
            // render nothing.
            channelSoundMenu(muted).forEach { item ->
                when (item) {
                    // The submenu groups the timed spans under one entry.
                    ChannelSoundItem.MuteFor -> FalconSubmenu(
                        stringResource(R.string.chinfo_sound_mute_for),
                        Icons.Outlined.Timer,
                        modifier = Modifier.testTag(item.tag),
                    ) {
                        // Each span item reports its own seconds value.
                        channelMuteSpans.forEach { span ->
                            FalconMenuItem(
                                when (span) {
                                    // Spans other than 1h and 8h get the 2-day label.
                                    ChannelSoundItem.Mute1h -> stringResource(R.string.mute_1h)
                                    ChannelSoundItem.Mute8h -> stringResource(R.string.mute_8h)
                                    else -> stringResource(R.string.mute_2d)
                                },
                                icon = null,
                                onClick = {
                                    onPick(span.seconds)
                                },
                                modifier = Modifier.testTag(span.tag),
                            )
                        }
                    }
                    // Mute forever reports the item's own seconds value.
                    ChannelSoundItem.MuteForever -> FalconMenuItem(
                        stringResource(R.string.chinfo_sound_mute_off),
                        Icons.Filled.NotificationsOff,
                        onClick = { onPick(item.seconds) },
                        modifier = Modifier.testTag(item.tag),
                    )
                    // Unmute always reports 0, which setMute sends to the API as it is.
                    ChannelSoundItem.Unmute -> FalconMenuItem(
                        stringResource(R.string.chinfo_sound_unmute),
                        Icons.Filled.Notifications,
                        onClick = {
                            onPick(0)
                        },
                        modifier = Modifier.testTag(item.tag),
                    )
                    else -> Unit
                }
            }
        }
    }
}

/**
 * One gold-chrome action card: a gold glyph over a one-line label. Admin cards tint the label
 * gold (`chatsGoldStrong` in dark, `chatsGoldText` in light); other cards use primary ink.
 */
@Composable
internal fun ChannelActionCard(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    a11y: String = title,
    admin: Boolean,
    compact: Boolean,
    /** Extra render scale for the icon; 1f = none. */
    iconScale: Float = 1f,
    onClick: () -> Unit,
) {
    // Colors, haptics and the interaction source are set up once per card.
    val colors = Falcon.colors
    // The haptics object is played on every tap before the caller's onClick.
    val feedback = rememberHaptics()
    // One remembered source feeds both clickable and pressAlpha, so the press fade follows real
    // presses.
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(16.dp)
    // Compact cards use a 20dp icon and a 12.5sp label; full cards use 22dp and 13.5sp.
    val iconSize = if (compact) 20.dp else 22.dp
    val labelSize = if (compact) 12.5.sp else 13.5.sp
    // Label ink: gold for admin cards, slightly dimmed primary ink otherwise.
    val labelColor = when {
        // Non-admin is checked first, so the theme only matters for admin cards.
        !admin -> colors.textPrimary.copy(alpha = 0.9f)
        colors.isDark -> colors.chatsGoldStrong
        else -> colors.chatsGoldText
    }
    // Text inside the card is capped at 1.24x font scale.
    CapFontScale(1.24f) {
        // clickable comes before padding and heightIn, so the full card, padding included, takes
        // taps. indication is null, which leaves pressAlpha as the only visual press feedback.
        Column(
            modifier = modifier
                // The whole card is the click target.
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClickLabel = a11y,
                    onClick = { FalconHaptics.tap(feedback); onClick() },
                )
                .pressAlpha(interaction)
                .goldChrome(shape, 6.dp)
                .heightIn(min = if (compact) 56.dp else 60.dp)
                .padding(horizontal = 4.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has no content description; the card's onClickLabel carries the accessible
            // name.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(iconSize).scale(iconScale),
                tint = colors.chatBarGold,
            )
            // One line; the label shrinks down to 0.72 of its size before it would overflow.
            Text(
                text = title,
                color = labelColor,
                autoSize = shrink(labelSize, 0.72f),
                maxLines = 1,
                style = FalconType.footnote.copy(
                    fontSize = labelSize,
                    fontWeight = if (admin) FontWeight.Medium else FontWeight.Normal,
                    lineHeight = 17.sp,
                ),
            )
        }
    }
}

/**
 * Channel link card: a link row (tap opens or creates the invite link, with a QR button beside
 * it) followed by the channel's owner-written description, collapsed until toggled. A null or
 * blank [about] omits the description.
 */
@Composable
internal fun ChannelLinkCard(
    state: LinkState,
    admin: Boolean,
    onTap: () -> Unit,
    onQr: () -> Unit,
    modifier: Modifier = Modifier,
    showLink: Boolean = true,
    about: String? = null,
    aboutOpen: Boolean = false,
    onToggleAbout: () -> Unit = {},
) {
    // The shared interaction source links the row's clickable and its pressAlpha fade.
    val colors = Falcon.colors
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(18.dp)
    // Text inside the card is capped at 1.24x font scale.
    CapFontScale(1.24f) {
        Column(
            modifier = modifier
                .clip(shape)
                .border(BorderStroke(1.5.dp, colors.textPrimary.copy(alpha = 0.15f)), shape)
                .padding(12.dp)
        ) {
            // With showLink false only the description, if any, is drawn.
            if (showLink) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            role = Role.Button,
                            onClick = onTap,
                        )
                        .pressAlpha(interaction),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.AddLink,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.chatBarGold
                    )
                    // Only a Ready state yields a url; every other state gives null.
                    val link = (state as? LinkState.Ready)?.url
                    Box(modifier = Modifier.weight(1f)) {
                        // Order matters: a Ready link wins, then admins see the create text, and
                        // any other viewer sees a spinner. A non-admin whose state is None or
                        // Failed therefore also sees the spinner.
                        when {
                            // The link is kept to one unwrapped line and ends with an ellipsis.
                            link != null ->
                                Text(
                                    text = link,
                                    fontSize = 15.sp,
                                    lineHeight = 18.sp,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis,
                                    color = colors.chatBarGold
                                )

                            // Admins without a link yet get the create action.
                            admin ->
                                Text(
                                    text = stringResource(R.string.channel_create_invite_link),
                                    style = FalconType.footnote,
                                    color = colors.chatBarGold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )

                            else ->
                                CircularProgressIndicator(
                                    strokeWidth = 1.7.dp,
                                    modifier = Modifier.size(16.dp),
                                    color = colors.textPrimary.copy(alpha = 0.65f)
                                )
                        }
                    }
                    // The QR button sits inside the clickable row but handles its own click, so
                    // tapping it calls onQr, not onTap.
                    IconButton(onClick = onQr) {
                        Icon(
                            imageVector = Icons.Filled.QrCode,
                            contentDescription = stringResource(R.string.cd_qr_show),
                            tint = colors.chatBarGold
                        )
                    }
                }
            }
            // Description: tapping it toggles between the collapsed and the full text.
            if (!about.isNullOrBlank()) {
                // The spacer appears only together with a non-blank description.
                Spacer(Modifier.size(8.dp))
                Text(
                    text = about,
                    style = FalconType.footnote.copy(lineHeight = 18.sp),
                    color = colors.textPrimary.copy(alpha = 0.7f),
                    maxLines = if (aboutOpen) Int.MAX_VALUE else 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onToggleAbout)
                )
            }
        }
    }
}

/**
 * The public link row with a QR button, and the channel's about text beneath it.
 * Admins see a rotated link glyph before the label.
 */
@Composable
internal fun ChannelLinkCard(
    modifier: Modifier,
    shape: RoundedCornerShape,
    showLinkRow: Boolean,
    aboutText: String?,
    colors: FalconColors,
    aboutExpanded: Boolean,
    onAboutClick: () -> Unit,
    linkSource: MutableInteractionSource,
    onLinkClick: () -> Unit,
    isAdmin: Boolean,
    onQrClick: () -> Unit,
    linkState: LinkState
) {
    // goldChrome frames the card with the same 6dp chrome as the action cards; the shape comes
    // from the caller.
    Column(
        modifier = modifier.fillMaxWidth().goldChrome(shape, 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With showLinkRow false the card holds only the about block.
        if (showLinkRow) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This weighted row takes all width except the 1dp divider and the fixed 60dp QR
                // box, so the QR target never shrinks.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = linkSource,
                            indication = null,
                            role = Role.Button,
                            onClick = onLinkClick
                        )
                        .pressAlpha(linkSource)
                        .padding(
                            start = if (isAdmin) 14.dp else 18.dp,
                            top = 10.dp,
                            end = 10.dp,
                            bottom = 10.dp
                        )
                        .testTag("channel.link"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isAdmin) {
                        Icon(
                            Icons.Filled.Link,
                            null,
                            Modifier.size(26.dp).rotate(-45f),
                            tint = colors.chatBarGold
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The caption line above the link differs for admins and subscribers.
                        Text(
                            stringResource(
                                if (isAdmin) R.string.chinfo_link_admin else R.string.chinfo_link_subscriber
                            ),
                            maxLines = 1,
                            color = colors.textSecondary,
                            style = FalconType.footnote.copy(fontSize = 13.sp)
                        )
                        when (linkState) {
                            is LinkState.Ready -> {
                                // The full url is kept; only the displayed text may lose its
                                // scheme.
                                val fullUrl = linkState.url
                                // Set once the single-line link overflows; it then may take up to 3 lines.
                                val linkLinesDeep = remember(fullUrl) { mutableStateOf(false) }
                                // The https:// prefix is dropped once the link is allowed to wrap.
                                val display = if (linkLinesDeep.value) {
                                    fullUrl.removePrefix("https://")
                                } else {
                                    fullUrl
                                }
                                // The link ink follows the theme: strong gold in dark, text gold
                                // in light.
                                Text(
                                    display,
                                    color = if (colors.isDark) colors.chatsGoldStrong else colors.chatsGoldText,
                                    style = FalconType.callout,
                                    // Shrinks from 16sp to fit; whatever still doesn't fit ends with "…".
                                    autoSize = shrink(16.sp, 0.8f),
                                    maxLines = if (linkLinesDeep.value) 3 else 1,
                                    overflow = TextOverflow.Ellipsis,
                                    onTextLayout = { inner ->
                                        // If the single line overflows, flip once to 3 lines.
                                        if (inner.hasVisualOverflow && !linkLinesDeep.value) linkLinesDeep.value = true
                                    }
                                )
                            }

                            // The Loading state shows a single tertiary-colored line.
                            LinkState.Loading -> Text(
                                stringResource(R.string.chinfo_link_loading),
                                maxLines = 1,
                                color = colors.textTertiary,
                                style = FalconType.subheadline
                            )

                            // With no link yet, this line invites creating one, in the same gold
                            // as a ready link.
                            LinkState.None -> Text(
                                stringResource(R.string.chinfo_link_create),
                                maxLines = 1,
                                color = if (colors.isDark) colors.chatsGoldStrong else colors.chatsGoldText,
                                style = FalconType.callout.copy(fontWeight = FontWeight.Medium)
                            )

                            // A failed load shows the failure text on up to two lines.
                            LinkState.Failed -> Text(
                                stringResource(R.string.chinfo_link_failed),
                                maxLines = 2,
                                color = colors.textSecondary,
                                style = FalconType.footnote
                            )
                        }
                    }
                }

                // Hairline divider between the link and the QR button.
                Box(Modifier.width(1.dp).height(34.dp).background(colors.chatsDivider))
                // A separate source keeps the QR fade independent of the link row's fade.
                val qrSource = remember { MutableInteractionSource() }
                // One string serves as both the click label and the content description.
                val qrDesc = stringResource(R.string.chinfo_qr_a11y)
                Box(
                    modifier = Modifier
                        .size(width = 60.dp, height = 58.dp)
                        .clickable(
                            interactionSource = qrSource,
                            indication = null,
                            role = Role.Button,
                            onClickLabel = qrDesc,
                            onClick = onQrClick
                        )
                        .pressAlpha(qrSource)
                        .semantics { contentDescription = qrDesc }
                        .testTag("channel.qr"),
                    contentAlignment = Alignment.Center
                ) {
                    // The 30dp icon is centred in the 60×58dp tap area.
                    Icon(
                        Icons.Outlined.QrCode,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colors.chatBarGold
                    )
                }
            }
        }

        // Only null skips the about block; an empty or blank string is still passed to AboutBlock.
        if (aboutText != null) {
            // The hairline appears only when a link row sits above the about text.
            if (showLinkRow) Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .height(0.5.dp)
                    .background(colors.chatsDivider)
            )
            // Expansion state and its toggle stay with the caller and are only passed through.
            AboutBlock(aboutText, aboutExpanded, onAboutClick)
        }
    }
}

/**
 * Shows the about label and the description styled by bubbleText, collapsed to three lines. A
 * "more" link appears only when that collapsed text is cut off.
 */
@Composable
private fun AboutBlock(about: String, open: Boolean, onToggle: () -> Unit) {
    // The link ink follows the theme like the link card's url.
    val c = Falcon.colors
    val linkText = if (c.isDark) c.chatsGoldStrong else c.chatsGoldText
    // bubbleText is given the text and the theme's link color without underline; it returns the
    // annotated text drawn below.
    val annotated = bubbleText(
        text = about, mine = false, token = "about", linkColor = linkText, underline = false,
    )
    // Set when the collapsed text does not fit, so the "more" link is shown.
    var overflow by remember(about) { mutableStateOf(false) }
    // The padding matches the link row's 18dp start, so both lines align.
    Column(Modifier.fillMaxWidth().padding(start = 18.dp, top = 10.dp, end = 14.dp, bottom = 12.dp)) {
        Text(
            stringResource(R.string.chinfo_about_label),
            color = c.textSecondary,
            maxLines = 1,
            style = FalconType.footnote.copy(fontSize = 13.sp),
        )
        // A 2dp gap separates the label from the text.
        Spacer(Modifier.height(2.dp))
        // No click handler is attached here; expanding is reached only through the "more" link
        // below.
        Text(
            text = annotated,
            modifier = Modifier.testTag("channel.about"),
            color = c.textPrimary,
            maxLines = if (open) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { r: TextLayoutResult -> if (!open) overflow = r.hasVisualOverflow },
            style = FalconType.callout.copy(lineHeight = 21.sp),
        )
        // Once open, the link disappears; this block has no control to collapse again.
        if (overflow && !open) {
            // A remembered source with a null indication gives the link no ripple.
            val src = remember { MutableInteractionSource() }
            Text(
                stringResource(R.string.chinfo_about_more),
                modifier = Modifier.clickable(src, null, role = Role.Button, onClick = onToggle).padding(vertical = 2.dp)
                    .testTag("channel.about.more"),
                color = linkText,
                style = FalconType.callout.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}

// ─────────────── admin/subs/settings list ───────────────

@Composable
internal fun ChannelAdminList(
    admins: Int,
    subscribers: Int,
    onAdmins: () -> Unit,
    onSubscribers: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
    requests: Int? = null,
    onRequests: () -> Unit = {},
) {
    // The colors are read once for the three or four dividers.
    val colors = Falcon.colors
    // Manual chrome wrapper.
    Column(
        modifier = modifier.fillMaxWidth().goldChrome(RoundedCornerShape(18.dp), 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Counts are shown as plain numbers in the subtitle slot.
        AdminRow(
            icon = Icons.Filled.LocalPolice,
            title = stringResource(R.string.chinfo_admins),
            value = admins.toString(),
            tag = "channel.row.admins",
            onClick = onAdmins,
        )
        // A divider follows each row except the last one.
        AdminDivider(colors.chatsDivider)
        AdminRow(
            icon = Icons.Filled.Groups,
            title = stringResource(R.string.chinfo_subscribers),
            value = subscribers.toString(),
            tag = "channel.row.subscribers",
            onClick = onSubscribers,
        )
        // This divider also separates the subscriber row from settings when there is no requests
        // row.
        AdminDivider(colors.chatsDivider)
        // A null count hides the requests row entirely; 0 still shows the row, with a "0" badge.
        if (requests != null) {
            // The request count goes to the badge slot, not the subtitle, so it appears as a pill.
            AdminRow(
                icon = Icons.Filled.PersonAdd,
                title = stringResource(R.string.joinreq_title),
                value = null,
                tag = "channel.requests",
                onClick = onRequests,
                badge = requests,
            )
            // Closes off the requests row before settings.
            AdminDivider(colors.chatsDivider)
        }
        // Settings always comes last and has neither value nor badge.
        AdminRow(
            icon = Icons.Filled.Settings,
            title = stringResource(R.string.chinfo_settings),
            value = null,
            tag = "channel.row.settings",
            onClick = onSettings,
        )
    }
}

/**
 * The divider starts at 58dp: 14dp row padding plus the 30dp icon tile plus the 14dp spacer, so it
 * lines up with the row titles.
 */
@Composable
private fun AdminDivider(color: Color) {
    // It is drawn 0.5dp high in the color the caller passes.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 58.dp, end = 14.dp)
            .height(0.5.dp)
            .background(color)
    )
}

/**
 * Sets up haptics and an interaction source once per row, then lays out the row under a 1.65x
 * font-scale cap.
 */
@Composable
private fun AdminRow(
    icon: ImageVector,
    title: String,
    value: String?,
    tag: String,
    onClick: () -> Unit,
    badge: Int? = null,
) {
    // The colors are passed down explicitly to the content.
    val colors = Falcon.colors
    val feedback = rememberHaptics()
    // The source is remembered here so it survives recompositions of the content.
    val source = remember { MutableInteractionSource() }
    // Caps the font scale of the row content at 1.65×.
    CapFontScale(max = 1.65f) {
        // Arguments go by position: value becomes the subtitle and badge becomes the count.
        AdminRowContent(source, feedback, onClick, tag, colors, title, value, badge, icon)
    }
}

@Composable
private fun AdminRowContent(
    src: MutableInteractionSource,
    haptics: HapticFeedback,
    onClick: () -> Unit,
    tag: String,
    c: FalconColors,
    title: String,
    subtitle: String?,
    count: Int?,
    icon: ImageVector,
) {
    // The source is shared by clickable and pressAlpha, so the fade tracks the same presses. The
    // default indication is turned off, which makes pressAlpha the only press feedback.
    // Because clickable comes before heightIn and padding, the whole row of at least 48dp, padding
    // included, takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = src,
                indication = null,
                role = Role.Button,
                onClick = {
                    FalconHaptics.tap(haptics)
                    onClick()
                },
            )
            .pressAlpha(src)
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp, vertical = 5.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 30dp rounded tile in tinted gold with a 40% gold border holds the icon.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(c.tintedGold)
                .border(1.dp, c.chatsGold.copy(alpha = 0.4f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative; the row's title carries the meaning.
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = c.chatsGold)
        }
        Spacer(Modifier.width(14.dp))
        // The weighted title takes all leftover width and ellipsizes, so the subtitle, badge and
        // chevron stay at the right edge.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = c.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = FalconType.callout.copy(fontSize = 16.sp),
        )
        // A null subtitle leaves no text and no spacer.
        if (subtitle != null) {
            Text(subtitle, color = c.textSecondary, maxLines = 1, style = FalconType.subheadline)
            Spacer(Modifier.width(6.dp))
        }
        // A badge is drawn only when a count is given; a count of 0 still shows.
        if (count != null) {
            // Pill-shaped count badge
            Text(
                count.toString(),
                modifier = Modifier
                    .clip(CircleShape)
                    .background(c.accentGradient)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = c.onAccent,
                maxLines = 1,
                style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
            )
            // The spacer keeps the badge clear of the chevron.
            Spacer(Modifier.width(6.dp))
        }
        // Every row ends with a right-pointing chevron that mirrors in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = c.chatsGold,
        )
    }
}

/**
 * Gathers the colors, context, haptics, press source and accessibility text, then hands them to
 * LatestPostCardContent under a 1.24x font-scale cap.
 */
@Composable
internal fun LatestPostCard(
    chat: Chat,
    post: Message,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    val ctx = LocalContext.current
    val haptics = rememberHaptics()
    val src = remember { MutableInteractionSource() }
    // The accessibility label is resolved here, outside the font-scale cap.
    val latestA11y = stringResource(R.string.chinfo_latest_a11y)
    CapFontScale(1.24f) {
        // All inputs are passed down by position.
        LatestPostCardContent(modifier, src, latestA11y, haptics, onClick, chat, post, ctx, c)
    }
}

/**
 * The menu's Report: closes the menu and opens the report of the channel itself; [target], the
 * latest post of someone else, is what a post report would point at.
 */
private fun onReportClick(
    target: Message?,
    menuOpen: MutableState<Boolean>,
    canFetchHistory: Boolean,
    reportChannel: MutableState<Boolean>,
    reportPost: MutableState<Message?>,
) {
    // The menu closes first, then reportChannel is set to true; the other parameters are not
    // written.
    menuOpen.value = false
    reportChannel.value = true
}
