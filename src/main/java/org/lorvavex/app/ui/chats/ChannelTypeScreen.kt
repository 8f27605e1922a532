/*
 * Edits a channel's type: `load` fills remembered states with the channel's settings and access
 * switches, the user picks public or private and may type a public name, and Done saves that name
 * through the API. Loading runs again on each resume, and its job is handed to
 * `ChannelTypeScreenPauseOrDispose`. The name check, the Done button's `ready` value and `save`
 * all read the same `field` and `publicChosen` states, so Done enables only for an allowed or
 * case-only change. The join-request and protected-content switches are saved at once on each
 * toggle, apart from Done, and every successful save calls `onChanged`.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelCodes
import org.lorvavex.app.data.ChannelSettings
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.PublicNameRules
import org.lorvavex.app.data.channelSettings
import org.lorvavex.app.data.checkPublicName
import org.lorvavex.app.data.inviteUrl
import org.lorvavex.app.data.setPublicName
import org.lorvavex.app.data.updateChatAccess
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.newchat.newChannelTypeFooter

/**
 * Loads the channel's type settings into the screen's states: whether it has a public name and
 * which, and its join-by-request and protected-content switches. A failure goes to [loadFailed].
 */
internal suspend fun load(
    container: AppContainer,
    chatId: String,
    settings: MutableState<ChannelSettings?>,
    loadFailed: MutableState<String?>,
    publicChosen: MutableState<Boolean>,
    field: MutableState<String>,
    joinByRequest: MutableState<Boolean>,
    protect: MutableState<Boolean>,
    context: Context,
) {
    // Both requests run in one `runCatching`, so a failure of either sets only `loadFailed` and
    // leaves every other state as it was.
    runCatching { container.api.channelSettings(chatId) to container.api.chat(chatId) }
        .onSuccess { (loaded, chat) ->
            settings.value = loaded
            // A blank or null public name counts as private, and the field then starts empty.
            publicChosen.value = !loaded.publicName.isNullOrBlank()
            field.value = loaded.publicName.orEmpty()
            // The two switches come from the chat itself, not from the channel settings.
            joinByRequest.value = chat.joinByRequest
            protect.value = chat.protectContent
            // Clears an earlier failure, so a later successful reload replaces the error text.
            loadFailed.value = null
        }
        .onFailure { loadFailed.value = it.channelText(context, R.string.chedit_load_failed) }
}

/**
 * A channel's type: public, found under a public name, or private, joined through invite links
 * ([onOpenLinks]); with the switches for join requests and protected content. [onChanged] runs
 * after a saved change.
 */
@Composable
fun ChannelTypeScreen(
    app: AppContainer,
    chatId: String,
    chatName: String,
    onBack: () -> Unit,
    onChanged: () -> Unit,
    onOpenLinks: () -> Unit,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Feature flags decide whether the join-request and protected-content switches appear at all;
    // collecting them redraws the screen when they change.
    val requestsOn by ChannelsFeature.joinreq1.collectAsState()
    val protectOn by ChannelsFeature.protect1.collectAsState()
    // Stays null until the first load succeeds; until then the body shows only a spinner or the
    // load error.
    val settings = remember { mutableStateOf<ChannelSettings?>(null) }
    val loadFailed = remember { mutableStateOf<String?>(null) }
    val publicChosen = remember { mutableStateOf(false) }
    val field = remember { mutableStateOf("") }
    val joinByRequest = remember { mutableStateOf(false) }
    val protect = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<NameStatus>(NameStatus.Idle) }
    val saving = remember { mutableStateOf(false) }
    val accessBusy = remember { mutableStateOf(false) }
    // `saving`, `accessBusy` and `inviteBusy` each block repeat taps while their request is
    // running.
    val inviteBusy = remember { mutableStateOf(false) }

    // Keyed by `chatId`, the load runs each time the screen resumes, so changes made while it was
    // away show up on return.
    LifecycleResumeEffect(chatId) {
        val job = scope.launch {
            load(app, chatId, settings, loadFailed, publicChosen, field, joinByRequest, protect, context)
        }
        ChannelTypeScreenPauseOrDispose(this, job)
    }

    // The saved name; it is empty while nothing is loaded or the channel is private.
    val current = settings.value?.publicName.orEmpty()
    val name = field.value
    // The name typed is checked against the local rules first and then, after a pause, on the
    // server; the channel's own current name needs no check.
    LaunchedEffect(name, publicChosen.value) {
        // Each change of name or `publicChosen` cancels the running check and starts a new one, so
        // the 400 ms delay waits for typing to stop; `Checking` is shown during that wait.
        status.value = when {
            // Example: with the saved name News and the typed name news, the two match ignoring
            // case, so no check runs and the status returns to Idle.
            !publicChosen.value || name.isEmpty() || name.equals(current, ignoreCase = true) -> NameStatus.Idle
            else -> PublicNameRules.problem(name)?.takeIf { it != "name_reserved" }?.let {
                NameStatus.Problem(ChannelCodes.text(context, it) ?: context.getString(R.string.newgroup_name_taken))
            } ?: run {
                status.value = NameStatus.Checking
                delay(400)
                // `runCatching` also catches the cancellation thrown when a newer keystroke
                // restarts the effect, which is why `ensureActive` follows; an ordinary failure
                // gives null and so Idle, with no verdict shown.
                val result = runCatching { app.api.checkPublicName(name, chatId) }.getOrNull()
                // A check cancelled by a newer keystroke stops here and leaves the status alone.
                ensureActive()
                // A server refusal shows the localized text for its code, else the server's
                // reason, else a generic name-taken message.
                when {
                    result == null -> NameStatus.Idle
                    result.available -> NameStatus.Available
                    else -> NameStatus.Problem(
                        ChannelCodes.text(context, result.code) ?: result.reason
                            ?: context.getString(R.string.newgroup_name_taken),
                    )
                }
            }
        }
    }

    val wasPublic = current.isNotEmpty()
    // Example: with the saved name News, public still chosen and the field set to news, `changed`
    // is true because this comparison is case-sensitive.
    val changed = publicChosen.value != wasPublic || (publicChosen.value && name != current)
    // Done enables for any change to private, for an Available name, or for a case-only change
    // such as News to news, which never goes through the server check.
    val ready = changed && (!publicChosen.value || status.value == NameStatus.Available ||
        (name.equals(current, ignoreCase = true) && name.isNotEmpty()))

    fun save() {
        // Ignores a tap while Done is disabled or a save is already running.
        if (!ready || saving.value) return
        saving.value = true
        scope.launch {
            // Choosing private sends null as the name, which clears the public name.
            runCatching { app.api.setPublicName(chatId, if (publicChosen.value) name else null) }
                .onSuccess {
                    onChanged()
                    // The screen closes only after a successful save; on failure it stays open
                    // with the typed name and shows a notice.
                    onBack()
                }
                .onFailure { Notices.show(it.channelText(context, R.string.chedit_save_failed)) }
            // Reached on both outcomes, because `runCatching` keeps a failure from skipping this
            // line.
            saving.value = false
        }
    }

    // Only the switch being changed is passed, and the other argument stays null.
    fun setAccess(requests: Boolean? = null, protected: Boolean? = null) {
        if (accessBusy.value) return
        accessBusy.value = true
        scope.launch {
            runCatching { app.api.updateChatAccess(chatId, joinByRequest = requests, protectContent = protected) }
                .onSuccess { access ->
                    joinByRequest.value = access.joinByRequest
                    // The switches take the values the server returns, not the tapped ones, so
                    // they show what was saved.
                    protect.value = access.protectContent
                    onChanged()
                }
                .onFailure { Notices.show(it.explain(context, R.string.group_update_failed)) }
            // Re-enables both switches, which share this one busy flag.
            accessBusy.value = false
        }
    }

    Column(Modifier.fillMaxSize().background(c.chatBarBackground).testTag("channel.typePage")) {
        GoldPageBar(
            title = stringResource(R.string.chedit_row_type),
            onBack = onBack,
            trailingText = stringResource(R.string.chedit_done),
            trailingTag = "type.done",
            trailingEnabled = ready,
            trailingBusy = saving.value,
            onTrailing = ::save,
        )
        // Until the first load succeeds, only the bar and either a spinner or the load error are
        // drawn; `return@Column` skips the rest.
        if (settings.value == null) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                val failed = loadFailed.value
                if (failed != null) Text(failed, color = c.textSecondary) else CircularProgressIndicator(color = c.accent)
            }
            return@Column
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding()) {
            GoldGap(14.dp)
            GoldCard {
                // Choosing public or private changes only local state; nothing is saved until
                // Done.
                GoldRow(
                    stringResource(R.string.chedit_type_public), "type.public",
                    checked = publicChosen.value, onClick = { publicChosen.value = true },
                )
                GoldDivider(14.dp)
                GoldRow(
                    stringResource(R.string.chedit_type_private), "type.private",
                    checked = !publicChosen.value, onClick = { publicChosen.value = false },
                )
            }
            // The footer joins the string resources chosen for the current type, one per line.
            GoldFooter(newChannelTypeFooter(publicChosen.value).joinToString("\n") { context.getString(it) })
            if (publicChosen.value) {
                // Whitespace is dropped and the name is cut to `PublicNameRules.MAX` before it
                // reaches the state, so the check never sees spaces.
                OutlinedTextField(
                    value = name,
                    onValueChange = { v -> field.value = v.filterNot { it.isWhitespace() }.take(PublicNameRules.MAX) },
                    label = { Text(stringResource(R.string.newgroup_public_name_hint)) },
                    prefix = { Text("@") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp).testTag("type.name"),
                )
                // Idle shows no line; a Problem is drawn in the danger colour.
                val line = when (val s = status.value) {
                    NameStatus.Idle -> null
                    NameStatus.Checking -> stringResource(R.string.newgroup_name_checking)
                    NameStatus.Available -> stringResource(R.string.newgroup_name_available)
                    is NameStatus.Problem -> s.text
                }
                line?.let {
                    Text(
                        it,
                        color = if (status.value is NameStatus.Problem) c.danger else c.textSecondary,
                        style = FalconType.footnote,
                        modifier = Modifier.padding(horizontal = 18.dp).testTag("type.nameStatus"),
                    )
                }
            } else {
                GoldGap(14.dp)
                GoldCard {
                    // A private channel shows its main invite link when it has one, built from its
                    // code when no url is given, and otherwise a row that creates one.
                    val main = settings.value?.mainInvite
                    if (main != null) {
                        GoldRow(main.url ?: inviteUrl(main.code), "type.mainLink", chevron = false)
                    } else {
                        // `inviteBusy` disables the create row while `channelInviteAction` runs.
                        GoldRow(
                            stringResource(R.string.chinfo_link_create), "type.createLink",
                            enabled = !inviteBusy.value,
                            onClick = channelInviteAction(scope, inviteBusy, app, chatId, settings, context),
                        )
                    }
                    GoldDivider(14.dp)
                    GoldRow(stringResource(R.string.links_title), "type.links", onClick = onOpenLinks)
                }
            }
            // Because `&&` binds before `||`, this gap appears whenever the requests card or the
            // protect card follows.
            if (requestsOn && !publicChosen.value || protectOn) GoldGap(14.dp)
            // Join requests are offered only for private channels, and only while their feature
            // flag is on.
            if (requestsOn && !publicChosen.value) {
                GoldCard {
                    AccessToggleRow(
                        stringResource(R.string.joinreq_title), joinByRequest.value,
                        { setAccess(requests = it) }, enabled = !accessBusy.value, testTag = "type.requests",
                    )
                }
            }
            if (protectOn) {
                GoldGap(14.dp)
                GoldCard {
                    AccessToggleRow(
                        stringResource(R.string.protect_toggle), protect.value,
                        { setAccess(protected = it) }, enabled = !accessBusy.value, testTag = "type.protect",
                    )
                }
            }
            GoldGap(24.dp)
        }
    }
}
