/*
 * Shows an administrator's invite links for one chat and lets the user copy, share, show as QR,
 * edit, revoke or bulk-delete them. One remembered `links` state is filled only by `load`, which
 * runs on every lifecycle resume, on every socket event, after the edit sheet closes, on retry and
 * after each confirmed action. Row actions go through `act`, which only copies or shares the link
 * or opens a sheet or dialog. Revoking and deleting wait for `LinkAskDialog`, and then `confirm`
 * calls the API and reloads. A 403 or 404 from `load` closes the screen through `close`, and the
 * shared `closingState` flag keeps `onBack` to a single call.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AdminInviteLinks
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.data.adminInviteLinks
import org.lorvavex.app.data.deleteRevokedInviteLinks
import org.lorvavex.app.data.revokeInviteLink
import org.lorvavex.app.data.rowActions
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.qr.LinkQRCodeSheet

/** Ссылки-приглашения чата для администратора — полноэкранный список `adminInviteLinks`: основная, прочие и отозванные (с «Удалить отозванные»). */
@Composable
fun AdminLinksScreen(app: AppContainer, chatId: String, userId: String, kindHint: String?, chatName: String, onBack: () -> Unit, onOpenLink: (String) -> Unit) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // This scope belongs to the composition, so coroutines launched from click callbacks are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    val kind = InviteChatKind.from(kindHint)
    val customPlace = rememberLinkRequestsPlace(app, chatId)

    // The state is keyed on `userId`, so switching to another admin drops the old list and brings
    // back the spinner; null means nothing has loaded yet.
    val links = remember(userId) { mutableStateOf<AdminInviteLinks?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val ask = remember { mutableStateOf<LinkAsk?>(null) }
    val qr = remember { mutableStateOf<InviteLink?>(null) }
    // Only the open edit sheet is saveable, through `InviteLinkSaver`, so it survives recreation
    // while an open dialog or QR sheet does not.
    val edit = rememberSaveable(stateSaver = InviteLinkSaver) { mutableStateOf<InviteLink?>(null) }
    // This flag is shared by every `load` call and by `close`, so concurrent loads that all fail
    // with 403 show one notice and call `onBack` once.
    val closingState = remember { mutableStateOf(false) }

    // Reloads on each resume, and the job is cancelled on pause or dispose so a slow request
    // cannot write state for a screen that is no longer visible.
    LifecycleResumeEffect(chatId, userId) { val job = scope.launch { load(app, chatId, userId, links, loadError, context, kind, closingState, onBack, silent = true) }
        onPauseOrDispose { job.cancel() }
    }
    // Any socket event reloads the whole list, whatever its type. These loads are not cancelled on
    // pause, only when the keys change or the screen leaves composition.
    LaunchedEffect(chatId, userId) { app.socket.events.collect { load(app, chatId, userId, links, loadError, context, kind, closingState, onBack, silent = true) } }

    val l0 = links.value
    val ask0 = ask.value
    val qr0 = qr.value
    val edit0 = edit.value

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.chatBarBackground)
            .semantics { testTagsAsResourceId = true }
            .testTag("adminLinks.screen"),
    ) {
        // The bar title stays empty until the first load brings the admin.
        GoldPageBar(l0?.admin?.displayName ?: "", onBack)
        // Until a list arrives, the screen shows a spinner, and it shows error text with a retry
        // button only after the first load has failed.
        if (l0 == null) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                val e0 = loadError.value
                if (e0 == null) CircularProgressIndicator(color = colors.accent)
                else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(e0, color = colors.textSecondary, textAlign = TextAlign.Center)
                    // Clearing `loadError` first brings the spinner back during the retry. While
                    // `links` is still null, a failure goes back into `loadError` and does not
                    // raise a toast.
                    TextButton(onClick = { loadError.value = null; scope.launch { load(app, chatId, userId, links, loadError, context, kind, closingState, onBack, silent = false) } }) { Text(stringResource(R.string.action_retry), color = colors.accent) }
                }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().navigationBarsPadding(), contentPadding = PaddingValues(bottom = 32.dp)) {
                item(key = "admin") { AdminHeader(l0) }
                // The main-link section is left out entirely when there is no primary link.
                l0.primary?.let { primary -> item(key = "primary") {
                    GoldHeader(stringResource(R.string.links_section_main))
                    GoldCard {
                        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            LinkField(primary.link, "adminLinks.primary", "adminLinks.primary.more", rowActions(primary), { action -> act(context, kind, chatName, qr, edit, ask, primary, action) })
                            JoinedCounter(kind, primary.uses, "adminLinks.primary.joined") { onOpenLink(primary.id) }
                        }
                    }
                } }
                // All regular links share one lazy item and one card, so the list recomposes as a
                // whole rather than row by row.
                if (l0.links.isNotEmpty()) item(key = "links") {
                    GoldHeader(stringResource(R.string.links_section_links))
                    GoldCard {
                        l0.links.forEachIndexed { i, link ->
                            if (i > 0) GoldDivider(64.dp)
                            val actions = rowActions(link)
                            InviteLinkRow(link, actions, { onOpenLink(link.id) }, { action -> act(context, kind, chatName, qr, edit, ask, link, action) })
                        }
                    }
                }
                if (l0.revoked.isNotEmpty()) item(key = "revoked") {
                    GoldHeader(stringResource(R.string.links_section_revoked))
                    // `DeleteAll` carries `userId`, which `confirm` passes as `ask.by` so that
                    // only this admin's revoked links are deleted.
                    RevokedSection(l0.revoked, { ask.value = LinkAsk.DeleteAll(userId) }, onOpenLink, "adminLinks.deleteAll")
                }
            }
        }
    }

    // The dialog is cleared before `confirm` runs. The captured `ask0` still holds the request, so
    // clearing the state does not lose it.
    if (ask0 != null) LinkAskDialog(ask0, kind, { ask.value = null }, { ask.value = null; confirm(scope, app, chatId, context, kind, userId, links, loadError, closingState, onBack, ask0) })
    if (qr0 != null) LinkQRCodeSheet(qr0.link, chatName, inviteQrTitle(kind), { shareInvite(context, kind, chatName, qr0.link) }, { qr.value = null }, qr0.title)
    if (edit0 != null) {
        // There are three outcomes: after a save the list reloads, after a revoke a notice appears
        // and the list reloads, and after a dismiss the sheet just closes.
        InviteLinkEditSheet(app, chatId, kind, edit0, { edit.value = null; scope.launch { load(app, chatId, userId, links, loadError, context, kind, closingState, onBack, silent = true) } }, { edit.value = null; Notices.show(context.getString(R.string.links_revoked_done)); scope.launch { load(app, chatId, userId, links, loadError, context, kind, closingState, onBack, silent = true) } }, { edit.value = null }, customPlace)
    }
}

/** Закрыть экран один раз — повторные вызовы игнорируются. */
private fun close(onBack: () -> Unit, closingState: MutableState<Boolean>) { if (closingState.value) return; closingState.value = true; onBack() }

/** Загрузка ссылок-приглашений для админки. [silent] — не показывать тост ошибки, если данные уже загружены. */
internal suspend fun load(container: AppContainer, chatId: String, userId: String, links: MutableState<AdminInviteLinks?>, loadError: MutableState<String?>, context: Context, kind: InviteChatKind, closingState: MutableState<Boolean>, onBack: () -> Unit, silent: Boolean) {
    // `runCatching` also catches coroutine cancellation, so the check below rethrows it to keep
    // the cancel on pause and dispose working.
    val loaded = runCatching { container.api.adminInviteLinks(chatId, userId) }
    val failure = loaded.exceptionOrNull()
    if (failure is CancellationException) throw failure
    when {
        failure == null -> { links.value = loaded.getOrNull(); loadError.value = null }
        (failure as? ApiException)?.status == 404 || (failure as? ApiException)?.status == 403 -> {
            if (!closingState.value) Notices.show(failure.inviteText(context, kind, R.string.links_load_failed))
            close(onBack, closingState) // без доступа к чату экран закрывается
        }
        // The order of branches matters here. With no list yet, a 500 sets `loadError` even when
        // `silent` is false. With a list already shown, a silent 500 changes nothing and keeps the
        // stale list.
        links.value == null -> loadError.value = failure.inviteText(context, kind, R.string.links_load_failed) // первая загрузка не удалась — показываем ошибку и «Повторить»
        !silent -> Notices.show(failure.inviteText(context, kind, R.string.links_load_failed))
    }
}

/**
 * This function makes no network calls: it copies, shares or sets one UI state. `Reset` does
 * nothing on this screen.
 */
private fun act(context: Context, kind: InviteChatKind, chatName: String, qr: MutableState<InviteLink?>, edit: MutableState<InviteLink?>, ask: MutableState<LinkAsk?>, link: InviteLink, action: LinkAction) {
    when (action) {
        LinkAction.Copy -> copyInvite(context, link.link)
        LinkAction.Share -> shareInvite(context, kind, chatName, link.link)
        LinkAction.Qr -> qr.value = link
        LinkAction.Edit -> edit.value = link
        // `askRevoke` builds the `LinkAsk` for this link, which the dialog then shows.
        LinkAction.Revoke -> ask.value = askRevoke(link)
        LinkAction.Reset -> Unit
    }
}

/** Подтверждение диалога: revoke или удаление отозванных, тост при ошибке, затем тихая перезагрузка списка. */
private fun confirm(scope: CoroutineScope, container: AppContainer, chatId: String, context: Context, kind: InviteChatKind, userId: String, links: MutableState<AdminInviteLinks?>, loadError: MutableState<String?>, closingState: MutableState<Boolean>, onBack: () -> Unit, ask: LinkAsk) {
    scope.launch {
        when (ask) {
            is LinkAsk.Revoke, is LinkAsk.RevokeOther -> {
                // `Revoke` and `RevokeOther` both carry the link, so one cast picks it up
                // whichever variant arrived.
                val link = (ask as? LinkAsk.Revoke)?.link ?: (ask as LinkAsk.RevokeOther).link
                val revoked = runCatching { container.api.revokeInviteLink(chatId, link.id) }
                val failure = revoked.exceptionOrNull()
                if (failure is CancellationException) throw failure
                if (failure == null) Notices.show(context.getString(R.string.links_revoked_done))
                else Notices.show(failure.inviteText(context, kind, R.string.links_action_failed))
            }
            is LinkAsk.DeleteAll -> { runCatching { container.api.deleteRevokedInviteLinks(chatId, ask.by) }.exceptionOrNull()?.let { failure -> if (failure is CancellationException) throw failure; Notices.show(failure.inviteText(context, kind, R.string.links_action_failed)) } }
            else -> Unit
        }
        // The list reloads silently after every non-cancelled outcome, success or failure, so the
        // screen shows the server's current state.
        load(container, chatId, userId, links, loadError, context, kind, closingState, onBack, silent = true)
    }
}

/** Шапка админа — аватар, имя и бейдж бота. */
@Composable
private fun AdminHeader(links: AdminInviteLinks) {
    val colors = Falcon.colors
    // Nothing is drawn when the response has no admin.
    val admin = links.admin ?: return
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Avatar(admin.id, admin.displayName, admin.avatar, 72.dp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name falls back to `username` when `displayName` is null or blank. The weight
            // without fill lets a long name shrink and end in an ellipsis instead of pushing the
            // badge off the row.
            Text(admin.displayName?.takeUnless { it.isBlank() } ?: admin.username, modifier = Modifier.padding(horizontal = 16.dp).weight(1f, fill = false), color = colors.textPrimary, style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (admin.isBot) { Spacer(Modifier.width(2.dp)); BotBadge() }
        }
    }
}
