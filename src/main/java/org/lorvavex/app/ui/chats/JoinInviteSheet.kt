package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.DeadLinkRequest
import org.lorvavex.app.data.InviteCard
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InvitePreview
import org.lorvavex.app.data.JoinRequestCounters
import org.lorvavex.app.data.OwnJoinRequest
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.alreadyMemberChat
import org.lorvavex.app.data.cancelJoinRequest
import org.lorvavex.app.data.channelCode
import org.lorvavex.app.data.deadLinkRequest
import org.lorvavex.app.data.inviteCard
import org.lorvavex.app.data.inviteSubscriberCount
import org.lorvavex.app.data.parseInstant
import org.lorvavex.app.data.requestJoin
import org.lorvavex.app.data.retryAtOf
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.PillStyle
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.common.isOffline

/**
 * Bottom sheet for a group/channel invite code. Fetches the invite preview (with retries), then
 * renders name / avatar / member count / about with a join or open button, or the join-request
 * flow for chats that only accept requests, with retry on offline and dead-link states.
 *
 * @param code the invite code.
 * @param onJoined called with the chat id to open.
 * @param onClose dismisses the sheet.
 * @param onPreview when non-null, a channel preview with a public name (while channel names are
 *        enabled) is handed to it with the chat id instead of being shown here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoinInviteSheet(
    app: AppContainer,
    code: String,
    onJoined: (chatId: String) -> Unit,
    onClose: () -> Unit,
    onPreview: ((chatId: String) -> Unit)? = null,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    var preview by remember { mutableStateOf<InvitePreview?>(null) }
    var loading by remember { mutableStateOf(true) }
    var failure by remember { mutableStateOf<String?>(null) }
    var joinRequested by remember { mutableStateOf(false) }
    var offline by remember { mutableStateOf(false) }
    // Bumped on an offline "Retry" to re-run the preview fetch.
    var retryTick by remember { mutableIntStateOf(0) }

    // Resolved during composition because `stringResource` cannot be called from inside the
    // effects that use these messages.
    val invalidMessage = stringResource(R.string.invite_failed)
    val joinFailedMessage = stringResource(R.string.invite_join_failed)
    val joinreq1 by ChannelsFeature.joinreq1.collectAsState()
    // Outcome card for a dead link that still carries the user's join request. `null` while there's nothing to show.
    var deadLink by remember { mutableStateOf<DeadLinkRequest?>(null) }
    var requesting by remember { mutableStateOf(false) }
    var cancelling by remember { mutableStateOf(false) }

    // The chat whose card is open, published while the sheet shows it.
    val cardChat = preview?.chatId ?: deadLink?.chatId
    DisposableEffect(cardChat) {
        JoinRequestCounters.openCard.value = cardChat
        onDispose {
            // Clears the published chat only if it still names this card, so it never wipes a chat
            // that another card published after this one.
            if (JoinRequestCounters.openCard.value == cardChat) JoinRequestCounters.openCard.value = null
        }
    }

    // Live join-request updates for the chat on the card: an approval opens the chat, any other
    // change re-runs the preview fetch.
    LaunchedEffect(cardChat) {
        val chat = cardChat ?: return@LaunchedEffect
        // This collect never returns on its own. It ends only when `cardChat` changes or the sheet
        // leaves composition, which cancels the effect.
        app.socket.events.collect { event ->
            if (event is SocketEvent.JoinRequestDecided && event.chatId == chat) {
                if (event.approved) {
                    // The channel link is stored before `onJoined`, the same order used on every
                    // path that opens a channel.
                    if (preview?.type == "channel") ChannelLinks.remember(context, code, chat)
                    onJoined(chat)
                } else {
                    // Bumping the tick restarts the preview fetch below, which is keyed on `code`
                    // and `retryTick`.
                    retryTick++
                }
            }
        }
    }

    LaunchedEffect(code, retryTick) {
        loading = true
        // Cleared up front so a previous offline result cannot show once this fetch ends in some
        // other way.
        offline = false
        // Re-read the channel follow state before a channel may be handed to [onPreview].
        if (onPreview != null) {
            // A failed refresh is ignored. The fetch goes ahead with whatever follow and name
            // state `ChannelsFeature` already holds.
            runCatching { ChannelsFeature.refresh(app.api, app.tokens.currentUserId()) }
        }
        // Three attempts at most. The waits are 600 ms after the first failure and 1200 ms after
        // the second, with no wait after the third, so about 1.8 s of delay in all.
        for (attempt in 0..2) {
            val result = runCatching { app.api.invitePreview(code) }
            val err = result.exceptionOrNull()
            if (err == null) {
                val ok = result.getOrThrow()
                // A channel with a resolved public name goes to the caller's channel surface.
                if (onPreview != null && ok.type == "channel") {
                    // `names1` is read after the refresh above, so the hand-off sees the re-read
                    // state.
                    if (!ok.publicName.isNullOrBlank() && ChannelsFeature.names1.value) {
                        onPreview(ok.chatId)
                        // The sheet's state is left as it was, `loading` included, because the
                        // caller's surface takes over from here.
                        return@LaunchedEffect
                    }
                }
                preview = ok
                deadLink = null
                failure = null
                loading = false
                return@LaunchedEffect
            }
            // Non-API errors map to status 0 and a null body, so the two checks below fall through
            // and the error goes on to the offline and failure handling.
            val status = (err as? ApiException)?.status ?: 0
            val raw = (err as? ApiException)?.raw
            // Already a member: open the chat.
            alreadyMemberChat(status, raw)?.let {
                onJoined(it)
                return@LaunchedEffect
            }
            // Dead link that still carries a join request: show the outcome card and stop retrying.
            deadLinkRequest(status, raw)?.let {
                deadLink = it
                preview = null
                failure = null
                loading = false
                return@LaunchedEffect
            }
            // These are overwritten on every attempt, so only the last attempt's error is shown.
            offline = err.isOffline()
            failure = err.explain(invalidMessage)
            if (attempt < 2) delay(600L * (attempt + 1))
        }
        // Reached only after all three attempts fail. Any earlier `preview` is kept, so a failed
        // re-fetch shows the failure under the old card instead of the dead-link screen.
        loading = false
    }

    // Placed outside the sheet body so the request and cancel calls run whichever branch is
    // rendered.
    RequestEffects(app, code, preview, deadLink, requesting, cancelling, onJoined, { preview = it }, { deadLink = it }, { failure = it }, { requesting = false }, { cancelling = false })

    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = colors.chatsModal) {
        CapFontScale(1.94f) {
            // `testTagsAsResourceId` exposes the `testTag`s below as resource ids to UI automation
            // tools.
            Column(
                Modifier.semantics { testTagsAsResourceId = true }.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when {
                    loading -> LoadingCenter(Modifier.height(140.dp))
                    // The offline check comes before the dead-link check. Each fetch resets
                    // `offline`, and the dead-link path returns before `offline` is set, so the
                    // two never both apply from one fetch.
                    preview == null && offline -> {
                        Title(stringResource(R.string.no_connection))
                        Hint(stringResource(R.string.invite_offline_hint))
                        GoldPillButton(stringResource(R.string.action_retry), onClick = { retryTick++ }, style = PillStyle.Outline, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                    }
                    // A dead link that still carries the user's join request.
                    preview == null && deadLink != null -> {
                        // `deadLink` is non-null by the branch condition. The `!!` is needed
                        // because a delegated state property cannot be smart-cast.
                        DeadLinkRequestCard(deadLink!!, cancelling = cancelling, failure = failure, onCancel = { cancelling = true })
                    }
                    // Invalid/expired and not offline: a terminal message.
                    preview == null -> { Title(stringResource(R.string.invite_dead_title)); Hint(failure ?: stringResource(R.string.invite_dead_hint)) }
                    else -> {
                        val p = preview!!
                        // A null or blank name falls back to the placeholder string, which is also
                        // passed to the avatar.
                        val name = p.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.invite_no_name)
                        Avatar(p.chatId, name, p.avatar, size = 96.dp, modifier = Modifier.padding(top = 4.dp))
                        val isChannel = p.type == "channel"
                        Hint(if (isChannel) stringResource(R.string.invite_to_channel) else stringResource(R.string.invite_to_group), top = 10.dp)
                        Text(name, color = colors.chatsText, style = FalconType.title2.copy(fontWeight = FontWeight.SemiBold), textAlign = TextAlign.Center)
                        // A channel shows its subscriber count, a group its member count.
                        Hint(
                            if (isChannel) {
                                val subs = inviteSubscriberCount(p)
                                pluralStringResource(R.plurals.plural_subscribers, subs, subs)
                            } else {
                                pluralStringResource(R.plurals.members_count, p.memberCount, p.memberCount)
                            },
                        )
                        // The about text is shown for channels only.
                        p.about?.takeIf { isChannel && it.isNotBlank() }?.let {
                            Text(it, color = colors.chatsText.copy(alpha = 0.86f), style = FalconType.subheadline, textAlign = TextAlign.Center, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
                        }
                        failure?.let { Text(it, color = colors.danger, style = FalconType.footnote, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp).testTag("invite.failure")) }

                        // `inviteCard` picks which CTA renders: Join / Open get the plain button,
                        // Request / Sent / Declined go through [RequestPart].
                        val card = inviteCard(p, joinreq1)
                        if (card == InviteCard.Join || card == InviteCard.Open) {
                            GoldPillButton(
                                text = if (p.alreadyMember) stringResource(R.string.invite_open) else stringResource(R.string.invite_join),
                                onClick = { if (p.alreadyMember) { if (p.type == "channel") ChannelLinks.remember(context, code, p.chatId); onJoined(p.chatId) } else joinRequested = true },
                                style = PillStyle.Filled,
                                modifier = Modifier.fillMaxWidth().padding(top = 20.dp).testTag("invite.join"),
                                busy = joinRequested,
                                enabled = !joinRequested,
                                busyText = stringResource(R.string.state_loading),
                            )
                            // The public/private line under the join CTA.
                            val hint = if (isChannel) stringResource(R.string.invite_visible_hint_channel) else stringResource(R.string.invite_visible_hint)
                            Hint(hint)
                            if (joinRequested) {
                                // This effect exists only while `joinRequested` is true. Setting
                                // the flag back to false on failure removes it, so the next tap
                                // starts a fresh call.
                                LaunchedEffect(Unit) {
                                    val res = runCatching { app.api.joinInvite(code) }
                                    val ok = res.getOrNull()
                                    // A join rejected with an "already a member" error counts as
                                    // success and opens that chat.
                                    val already = alreadyMemberChat((res.exceptionOrNull() as? ApiException)?.status ?: 0, (res.exceptionOrNull() as? ApiException)?.raw)
                                    if (ok != null || already != null) {
                                        // Chat id precedence: the id in the join response, then
                                        // the id from the already-member error, then the preview's
                                        // id.
                                        if (p.type == "channel") ChannelLinks.remember(context, code, ok?.chatId ?: already ?: p.chatId)
                                        onJoined(ok?.chatId ?: already ?: p.chatId)
                                    } else {
                                        failure = joinFailedMessage
                                        // Resetting the flag re-enables the Join button and stops
                                        // the busy state.
                                        joinRequested = false
                                    }
                                }
                            }
                        } else {
                            RequestPart(card = card, kind = InviteChatKind.from(p.type), busy = requesting, cancelling = cancelling, onRequest = { requesting = true }, onCancel = { cancelling = true })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Drives the two join-request calls off the `requesting` / `cancelling` flags. A request answered
 * without a pending request opens the chat directly. Cancel withdraws the request and returns the
 * sheet to the preview CTA.
 */
@Composable
private fun RequestEffects(
    app: AppContainer,
    code: String,
    preview: InvitePreview?,
    dead: DeadLinkRequest?,
    requesting: Boolean,
    cancelling: Boolean,
    onJoined: (String) -> Unit,
    onPreview: (InvitePreview?) -> Unit,
    onDead: (DeadLinkRequest?) -> Unit,
    onFailure: (String?) -> Unit,
    onRequestDone: () -> Unit,
    onCancelDone: () -> Unit,
) {
    val context = LocalContext.current
    val chatKind = InviteChatKind.from(preview?.type)

    if (requesting) {
        // Same pattern as the join call: `onRequestDone` clears `requesting`, which removes this
        // effect, so each tap runs exactly one call.
        LaunchedEffect(Unit) {
            val out = runCatching { app.api.requestJoin(code) }
            out.onSuccess { r ->
                if (r.request != null) {
                    // A pending request: show it on the preview.
                    onPreview(preview?.copy(request = r.request))
                    onFailure(null)
                } else {
                    // A blank chat id in the response falls back to the preview's chat id.
                    val id = r.chatId.takeIf { it.isNotBlank() } ?: preview?.chatId.orEmpty()
                    if (preview?.type == "channel") ChannelLinks.remember(context, code, id)
                    onJoined(id)
                }
            }.onFailure { e ->
                val ex = e as? ApiException
                val dl = deadLinkRequest(ex?.status ?: 0, ex?.raw)
                // The declined check runs before the dead-link check, so a declined error always
                // shows the Declined card, even if its body could also read as a dead link.
                if (e.channelCode() == "join_request_declined") {
                    // Seed the declined status and its retry time into the preview so the Declined card shows it.
                    onPreview(preview?.copy(request = OwnJoinRequest(status = "declined", retryAt = retryAtOf(ex?.raw)?.toString())))
                    onFailure(null)
                } else if (dl != null) {
                    // The dead link carries a request — switch from the preview to the outcome card.
                    onDead(dl)
                    onPreview(null)
                    onFailure(null)
                } else {
                    onFailure(e.requestsText(context, chatKind, R.string.joinreq_action_failed))
                }
            }
            // Runs on success and on failure alike, so the Request button is never left busy.
            onRequestDone()
        }
    }

    if (cancelling) {
        LaunchedEffect(Unit) {
            val chatId = preview?.chatId ?: dead?.chatId
            // With no chat to cancel, only the flag is cleared, so the Cancel button does not stay
            // disabled.
            if (chatId == null) { onCancelDone(); return@LaunchedEffect }
            runCatching { app.api.cancelJoinRequest(chatId) }
                .onSuccess {
                    // Clearing the dead-link card while `preview` is null drops the sheet to the
                    // plain dead-link title and hint, because `failure` is cleared next.
                    if (dead != null) onDead(null) else onPreview(preview?.copy(request = null))
                    onFailure(null)
                }
                .onFailure { e -> onFailure(e.requestsText(context, chatKind, R.string.joinreq_action_failed)) }
            onCancelDone()
        }
    }
}

/**
 * The request CTA for a chat that only accepts join requests: the "Request to join" button, the
 * "Request sent" card with its note and Cancel, or the "Join request declined" row with the
 * retry-at date and a disabled request button.
 */
@Composable
private fun RequestPart(
    card: InviteCard,
    kind: InviteChatKind,
    busy: Boolean,
    cancelling: Boolean,
    onRequest: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    when (card) {
        InviteCard.Request -> {
            GoldPillButton(
                text = stringResource(R.string.joinreq_request),
                onClick = onRequest,
                style = PillStyle.Filled,
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp).testTag("invite.request"),
                busy = busy,
                enabled = !busy,
                busyText = stringResource(R.string.state_loading),
            )
            Text(
                stringResource(if (kind == InviteChatKind.Group) R.string.joinreq_note_group else R.string.joinreq_note_channel),
                color = colors.chatsTextSecondary, style = FalconType.subheadline,
                textAlign = TextAlign.Center, modifier = Modifier.testTag("invite.requestNote"),
            )
        }
        is InviteCard.Sent -> {
            GoldPillButton(
                text = stringResource(R.string.joinreq_sent),
                onClick = {}, style = PillStyle.Outline, modifier = Modifier.fillMaxWidth().padding(top = 20.dp).testTag("invite.requestSent"),
                enabled = false,
            )
            Hint(stringResource(R.string.joinreq_sent_note))
            CancelRequestButton(cancelling = cancelling, onCancel = onCancel)
        }
        is InviteCard.Declined -> {
            Text(
                stringResource(R.string.joinreq_declined), color = colors.chatsText, style = FalconType.headline,
                textAlign = TextAlign.Center, modifier = Modifier.padding(top = 16.dp).testTag("invite.requestDeclined"),
            )
            // With no retry time, the date line is left out and only the disabled button follows.
            card.retryAt?.let { at ->
                Hint(stringResource(R.string.joinreq_retry_at, inviteDateTime(context, at)))
            }
            // Disabled "Request to join": the user waits out the cooldown.
            GoldPillButton(
                text = stringResource(R.string.joinreq_request),
                onClick = {},
                style = PillStyle.Filled,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = false,
            )
        }
        // Join / Open render the plain CTA path above, never here.
        InviteCard.Join, InviteCard.Open -> Unit
    }
}

/**
 * The outcome card for a dead link that still carries the user's join request. A declined request
 * shows the declined row with the retry-at date; otherwise a "this link is dead" note with the
 * Cancel CTA so the user can withdraw the request.
 */
@Composable
private fun DeadLinkRequestCard(found: DeadLinkRequest, cancelling: Boolean, failure: String?, onCancel: () -> Unit) {
    val context = LocalContext.current
    val declined = found.request.declined
    Title(stringResource(R.string.invite_dead_title))
    if (declined) {
        Text(
            stringResource(R.string.joinreq_declined), color = Falcon.colors.chatsText, style = FalconType.headline,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp).testTag("invite.requestDeclined"),
        )
        // If the stored retry time does not parse, the date line is left out.
        parseInstant(found.request.retryAt)?.let { at ->
            Hint(stringResource(R.string.joinreq_retry_at, inviteDateTime(context, at)))
        }
    } else {
        Text(
            stringResource(R.string.joinreq_dead_link), color = Falcon.colors.chatsTextSecondary,
            style = FalconType.subheadline, textAlign = TextAlign.Center, modifier = Modifier.testTag("invite.requestDeadLink"),
        )
        CancelRequestButton(cancelling = cancelling, onCancel = onCancel)
    }
    failure?.let { Text(it, color = Falcon.colors.danger, style = FalconType.footnote, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp)) }
}

/** Plain destructive "Cancel request" text button, shared by both cards. */
@Composable
private fun CancelRequestButton(cancelling: Boolean, onCancel: () -> Unit) {
    // Disabled while a cancel is in flight, so a second tap cannot send a second cancel.
    TextButton(onClick = onCancel, enabled = !cancelling, modifier = Modifier.testTag("invite.requestCancel")) {
        Text(stringResource(R.string.joinreq_cancel), color = Falcon.colors.danger.copy(alpha = if (cancelling) 0.5f else 1f), style = FalconType.body.copy(fontWeight = FontWeight.Medium))
    }
}

@Composable
private fun Title(text: String) =
    Text(text, color = Falcon.colors.chatsText, style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold), textAlign = TextAlign.Center, modifier = Modifier.padding(top = 16.dp))

/** A subdued centered hint line (chat kind, counts, notes, retry-at dates). */
@Composable
private fun Hint(text: String, top: Dp = 0.dp) =
    Text(text, color = Falcon.colors.chatsTextSecondary, style = FalconType.subheadline, textAlign = TextAlign.Center, modifier = Modifier.padding(top = top))
