/*
 * Builds the channel editing screen and keeps the cached chat list in step with saved edits.
 * ChannelEditScreen holds the chat and the form text in Compose state, and refreshes the chat from
 * the API each time the screen resumes. The form fields are seeded only once per chatId, so later
 * refreshes update counts and badges without overwriting what the user has typed. Saving sends the
 * trimmed title and description, merges the reply into the shown chat and then calls
 * renameChannelInCache. EditField draws each input with a length counter, and the avatar and
 * delete flows run in the same coroutine scope, each with its own busy flag.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddReaction
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChannelReactionRules
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.JoinRequestCounters
import org.lorvavex.app.data.RequestsEntry
import org.lorvavex.app.data.amOwner
import org.lorvavex.app.data.channelSubscriberCount
import org.lorvavex.app.data.showsRequestsEntry
import org.lorvavex.app.data.updateChannel
import org.lorvavex.app.data.uploadChatAvatar
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.AvatarKind
import org.lorvavex.app.ui.common.AvatarPickerSheet
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/**
 * Редактирование канала. Экран сам загружает чат по [chatId]; [initial] показывается сразу,
 * если это тот же чат, а затем заменяется свежими данными. Состав строк экрана даёт
 * [channelEditRows].
 */
@Suppress("CyclomaticComplexMethod")
@Composable
fun ChannelEditScreen(
    app: AppContainer,
    chatId: String,
    initial: Chat?,
    myIdHint: String?,
    onBack: () -> Unit,
    onChanged: () -> Unit,
    onOpenType: () -> Unit,
    onOpenAdmins: () -> Unit,
    onOpenSubscribers: () -> Unit,
    onDeleted: () -> Unit,
    /** Заявки на вступление; null — строки заявок нет. */
    onOpenRequests: (() -> Unit)? = null,
    /** Реакции канала (posts4); null — строки реакций нет. */
    onOpenReactions: (() -> Unit)? = null,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // Keyed by chatId, so opening another channel resets this state. The initial chat is used only
    // when its id matches, so a Chat passed in for a different channel is never shown; otherwise
    // the screen starts with a spinner.
    var chat by remember(chatId) { mutableStateOf(initial?.takeIf { it.id == chatId }) }
    // Starts from the hint so ownership and admin checks can run before reload reads the token. It
    // is not keyed by chatId, so it keeps its value when chatId changes.
    var myId by remember { mutableStateOf(myIdHint.orEmpty()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Seeded from the matched initial chat, or left empty until the first successful load fills
    // it.
    var name by remember(chatId) { mutableStateOf(chat?.name.orEmpty()) }
    var about by remember(chatId) { mutableStateOf(chat?.about.orEmpty()) }
    // True at once when an initial chat matched, so reload will never replace the form text with
    // server values. In that case the fields keep the initial chat's title and description.
    var initialized by remember(chatId) { mutableStateOf(chat != null) }
    var saving by remember { mutableStateOf(false) }
    var photoBusy by remember { mutableStateOf(false) }
    // Saveable, so the open avatar sheet survives recreation. The busy and confirm flags use plain
    // remember and reset instead.
    var showAvatarSheet by rememberSaveable { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }

    /** Загружает мой id и чат; поля формы заполняются только при первой загрузке. */
    suspend fun reload() {
        // Read again on every reload; a null id is stored as an empty string.
        myId = app.tokens.currentUserId().orEmpty()
        // runCatching also catches coroutine cancellation, so the failure branch rethrows
        // CancellationException. Without that, a cancelled job would be handled as a load error.
        runCatching { app.api.chat(chatId) }
            .onSuccess { fresh ->
                chat = fresh
                // Clears any earlier error once a load succeeds, for example after Retry.
                loadError = null
                // The fields are filled only on the first success. A refresh after returning from
                // a sub-screen therefore leaves unsaved edits in place.
                if (!initialized) {
                    name = fresh.name.orEmpty()
                    about = fresh.about.orEmpty()
                    initialized = true
                }
            }
            .onFailure { failure ->
                if (failure is CancellationException) throw failure
                // An error is shown only when there is nothing to display. If a chat is already on
                // screen, a failed refresh keeps the old data without any message.
                if (chat == null) loadError = failure.explain(context, R.string.chedit_load_failed)
            }
    }

    // On each resume a reload is launched, and pausing or leaving the screen cancels it. Coming
    // back from the type, admins or subscribers screens therefore shows fresh counts.
    LifecycleResumeEffect(chatId) {
        val job = scope.launch { reload() }
        onPauseOrDispose { job.cancel() }
    }

    val titleMax = ChannelsFeature.titleMax
    val aboutMax = ChannelsFeature.aboutMax
    // A local snapshot so the null check smart-casts for the rest of this composition; save and
    // the dialogs use this same snapshot.
    val current = chat
    val trimmedName = name.trim()
    // Both sides are trimmed or defaulted to empty before comparing. For example, a name of "News
    // " against a stored "News" is not a change, and a null stored description equals an empty
    // field.
    val hasChanges = current != null &&
        (trimmedName != current.name.orEmpty() || about.trim() != current.about.orEmpty())
    // The title must be non-empty after trimming and within titleMax, while the description may be
    // empty. A title of only spaces trims to "" and makes the form invalid.
    val valid = trimmedName.isNotEmpty() &&
        trimmedName.length <= titleMax &&
        about.trim().length <= aboutMax

    fun save() {
        // Also stops a second tap from starting a second request while the first one is still in
        // flight.
        if (!hasChanges || !valid || saving) return
        saving = true
        scope.launch {
            // Sends the trimmed text, the same values that hasChanges and valid checked.
            runCatching { app.api.updateChannel(chatId, name.trim(), about.trim()) }
                .onSuccess { updated ->
                    FalconHaptics.success(haptics)
                    // Из ответа берём только название и описание.
                    chat = current?.copy(name = updated.name, about = updated.about)
                    // Failures while writing the cache are ignored, so the success notice and
                    // navigation still happen.
                    runCatching { renameChannelInCache(app, chatId, updated.name, updated.about) }
                    Notices.show(context.getString(R.string.chedit_saved))
                    // The parent is told about the change first, then the screen closes.
                    onChanged()
                    onBack()
                }
                .onFailure { failure ->
                    Notices.show(failure.channelText(context, R.string.chedit_save_failed))
                }
            // Runs after either branch, which re-enables Done after a failed save.
            saving = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.chatBarBackground)
            .semantics { testTagsAsResourceId = true }
            .testTag("channel.editPage"),
    ) {
        // Done is enabled only for a valid, changed form, and it shows progress while saving.
        GoldPageBar(
            title = "",
            onBack = onBack,
            leadingText = stringResource(R.string.action_cancel),
            leadingTag = "edit.cancel",
            trailingText = stringResource(R.string.chedit_done),
            trailingTag = "edit.done",
            trailingEnabled = hasChanges && valid,
            trailingBusy = saving,
            onTrailing = { save() },
        )
        // Until a chat is available, the screen shows only the error with Retry, or a spinner.
        if (current == null) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                if (loadError != null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            loadError.orEmpty(),
                            color = colors.textSecondary,
                            textAlign = TextAlign.Center,
                        )
                        // Clearing the error first switches the box to the spinner while the new
                        // reload runs.
                        TextButton(onClick = {
                            loadError = null
                            scope.launch { reload() }
                        }) { Text(stringResource(R.string.action_retry), color = colors.accent) }
                    }
                } else {
                    CircularProgressIndicator(color = colors.accent)
                }
            }
        } else {
            // Owner and admin status both depend on myId, so they can change after reload replaces
            // the hinted id.
            val owner = current.amOwner(myId)
            val admin = amChannelAdmin(current, myId)
            val streamsOn by ChannelsFeature.posts4.collectAsState()
            // The reactions row is requested only when the posts4 flag is on and a reactions
            // callback was given.
            val rows = channelEditRows(admin, owner, current.isOfficial, streamsOn && onOpenReactions != null)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(bottom = 28.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Аватар со спиннером, пока загружается фото.
                    Box(contentAlignment = Alignment.Center) {
                        // The progress ring is stacked over the avatar while an upload or removal
                        // runs.
                        GoldRingAvatar(chat = current, size = 92.dp)
                        if (photoBusy) {
                            CircularProgressIndicator(color = colors.chatsGold, strokeWidth = 2.dp)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // With no indication, a tap on the link shows no ripple; the link is disabled
                    // while a photo operation is busy.
                    val photoInteraction = remember { MutableInteractionSource() }
                    Text(
                        text = stringResource(R.string.chedit_change_photo),
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable(
                                interactionSource = photoInteraction,
                                indication = null,
                                enabled = !photoBusy,
                                role = Role.Button,
                            ) { showAvatarSheet = true }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .testTag("edit.photo"),
                        color = if (colors.isDark) colors.chatsGoldStrong else colors.chatsGoldText,
                        style = FalconType.callout.copy(fontWeight = FontWeight.Medium),
                    )
                }
                GoldGap(10.dp)
                GoldCard {
                    EditField(
                        value = name,
                        onValue = { name = it.replace("\n", " ") },
                        placeholder = stringResource(R.string.chedit_name_hint),
                        tag = "edit.name",
                        singleLine = true,
                        counterFrom = titleMax - 10,
                        max = titleMax,
                    )
                    GoldDivider(start = 16.dp)
                    EditField(
                        value = about,
                        onValue = { about = it },
                        placeholder = stringResource(R.string.chedit_about_hint),
                        tag = "edit.about",
                        singleLine = false,
                        counterFrom = aboutMax - 55,
                        max = aboutMax,
                    )
                }
                // When the channel has a non-blank public name, the footer text includes that
                // name.
                val footer = when {
                    current.publicName.isNullOrBlank().not() -> stringResource(
                        R.string.chedit_about_footer_public,
                        current.publicName.orEmpty(),
                    )
                    else -> stringResource(R.string.chedit_about_footer)
                }
                GoldFooter(footer)

                // The reactions row sits in the same card as the type row, after a divider. The
                // callback check also lets onOpenReactions be passed as non-null.
                if (ChannelEditRow.Type in rows) {
                    GoldGap(18.dp)
                    GoldCard {
                        GoldRow(
                            icon = Icons.Filled.Campaign,
                            title = stringResource(R.string.chedit_row_type),
                            tag = ChannelEditRow.Type.tag,
                            value = stringResource(
                                if (current.publicName.isNullOrBlank().not()) {
                                    R.string.chedit_type_public
                                } else {
                                    R.string.chedit_type_private
                                },
                            ),
                            onClick = onOpenType,
                        )
                        if (ChannelEditRow.Reactions in rows && onOpenReactions != null) {
                            GoldDivider()
                            GoldRow(
                                icon = Icons.Filled.AddReaction,
                                title = stringResource(R.string.chreact_row),
                                tag = ChannelEditRow.Reactions.tag,
                                value = when (val row = ChannelReactionRules.rowValue(current)) {
                                    ChannelReactionRules.RowValue.All ->
                                        stringResource(R.string.chreact_row_all)
                                    ChannelReactionRules.RowValue.Off ->
                                        stringResource(R.string.chreact_row_off)
                                    is ChannelReactionRules.RowValue.Count -> row.n.toString()
                                },
                                onClick = onOpenReactions,
                            )
                        }
                    }
                }

                // Строка заявок и счётчик заявок этого канала.
                val requestCounts by JoinRequestCounters.counts.collectAsState()
                val requestsLive by ChannelsFeature.joinreq1.collectAsState()
                // Defaults to 0 when the counter map has no entry for this channel.
                val requestCount = requestCounts[chatId] ?: 0
                // Admin status here comes from whether the Admins row is shown, not from
                // amChannelAdmin directly.
                val showRequests = onOpenRequests != null && showsRequestsEntry(
                    where = RequestsEntry.ChannelEdit,
                    feature = requestsLive,
                    admin = ChannelEditRow.Admins in rows,
                    pending = requestCount,
                    joinByRequest = current.joinByRequest,
                )

                // The requests row lives inside this card, so it appears only when the Admins or
                // Subscribers row is also shown. Because one of them always comes first, its
                // divider always separates two rows.
                if (ChannelEditRow.Admins in rows || ChannelEditRow.Subscribers in rows) {
                    GoldGap(18.dp)
                    GoldCard {
                        if (ChannelEditRow.Admins in rows) {
                            GoldRow(
                                icon = Icons.Filled.LocalPolice,
                                title = stringResource(R.string.chinfo_admins),
                                tag = ChannelEditRow.Admins.tag,
                                value = channelAdminCount(current).toString(),
                                onClick = onOpenAdmins,
                            )
                        }
                        // Разделитель — только между СОСЕДЯМИ внутри одной карточки.
                        if (ChannelEditRow.Admins in rows && ChannelEditRow.Subscribers in rows) {
                            // For example, if only Subscribers is shown, no divider is drawn above
                            // it.
                            GoldDivider()
                        }
                        if (ChannelEditRow.Subscribers in rows) {
                            GoldRow(
                                icon = Icons.Filled.Groups,
                                title = stringResource(R.string.chinfo_subscribers),
                                tag = ChannelEditRow.Subscribers.tag,
                                value = channelSubscriberCount(current).toString(),
                                onClick = onOpenSubscribers,
                            )
                        }
                        // onOpenRequests is checked again so it can be passed as a non-null click
                        // handler.
                        if (showRequests && onOpenRequests != null) {
                            GoldDivider()
                            GoldRow(
                                icon = Icons.Filled.PersonAdd,
                                title = stringResource(R.string.joinreq_title),
                                tag = "edit.row.requests",
                                value = requestCount.toString(),
                                onClick = onOpenRequests,
                            )
                        }
                    }
                }

                // The row is disabled while a delete runs; tapping it opens the confirmation
                // dialog instead of deleting.
                if (ChannelEditRow.Delete in rows) {
                    GoldGap(18.dp)
                    GoldCard {
                        GoldRow(
                            icon = Icons.Filled.DeleteOutline,
                            title = stringResource(R.string.chedit_delete),
                            tag = ChannelEditRow.Delete.tag,
                            destructive = true,
                            enabled = !deleting,
                            onClick = { confirmDelete = true },
                        )
                    }
                }
            }
        }
    }

    if (showAvatarSheet) {
        // Tells the sheet whether to offer removal, which needs a non-blank avatar.
        val hasAvatar = current?.avatar?.isNotBlank() == true
        AvatarPickerSheet(
            kind = AvatarKind.Channel,
            hasPhoto = hasAvatar,
            onPicked = { file ->
                photoBusy = true
                scope.launch {
                    // Only the avatar is taken from the reply; if no chat is loaded yet, the whole
                    // reply becomes the chat.
                    runCatching { app.api.uploadChatAvatar(chatId, file) }
                        .onSuccess { updated ->
                            // Из ответа берём только аватар.
                            chat = chat?.copy(avatar = updated.avatar) ?: updated
                            FalconHaptics.success(haptics)
                            onChanged()
                        }
                        .onFailure { failure ->
                            Notices.show(failure.channelText(context, R.string.chedit_photo_failed))
                        }
                    // The picked file is deleted after either outcome, and errors while deleting
                    // it are ignored.
                    runCatching { file.delete() }
                    photoBusy = false
                }
            },
            onRemove = {
                photoBusy = true
                scope.launch {
                    // Снятие аватара — пустое имя файла.
                    runCatching { app.api.setChatAvatarFilename(chatId, "") }
                        .onSuccess {
                            // The avatar is cleared locally on success, without reloading the
                            // chat.
                            chat = chat?.copy(avatar = null)
                            onChanged()
                        }
                        .onFailure { failure ->
                            Notices.show(failure.explain(context, R.string.chedit_photo_failed))
                        }
                    // Resets after either outcome, so the spinner goes away and the link works
                    // again.
                    photoBusy = false
                }
            },
            onClose = { showAvatarSheet = false },
        )
    }

    if (confirmDelete) {
        val channelName = current?.name.orEmpty()
        // When the channel has a public name, an extra paragraph mentioning it is added after a
        // blank line; otherwise nothing is added.
        val publicNote = current?.publicName?.takeIf { it.isNotBlank() }?.let { "\n\n" + stringResource(R.string.chedit_delete_public, it) }.orEmpty()
        FalconAlert(
            title = stringResource(R.string.chedit_delete_title, channelName),
            message = stringResource(R.string.chedit_delete_text) + publicNote,
            confirmLabel = stringResource(R.string.chedit_delete),
            destructive = true,
            modifier = Modifier.testTag("edit.deleteConfirm"),
            onDismiss = { confirmDelete = false },
            onConfirm = {
                confirmDelete = false
                deleting = true
                scope.launch {
                    // On success deleting stays true, so the row remains disabled until onDeleted
                    // navigates away. On failure the flag is reset so the user can try again.
                    runCatching { app.api.deleteChat(chatId) }
                        .onSuccess {
                            // channelName was captured when the dialog was shown, so the notice
                            // names the channel as it was then.
                            Notices.show(context.getString(R.string.chedit_deleted, channelName))
                            onDeleted()
                        }
                        .onFailure { failure ->
                            Notices.show(failure.explain(context, R.string.chedit_delete_failed))
                            deleting = false
                        }
                }
            },
        )
    }
}

/** Поле редактирования; счётчик длины появляется, когда длина доходит до [counterFrom]. */
@Composable
private fun EditField(
    value: String,
    onValue: (String) -> Unit,
    placeholder: String,
    tag: String,
    singleLine: Boolean,
    counterFrom: Int,
    max: Int,
) {
    val colors = Falcon.colors
    CapFontScale(1.94f) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .padding(start = 16.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn in the same Box underneath the text field and
                // disappears once any character is typed, including a space.
                if (value.isEmpty()) {
                    Text(placeholder, color = colors.textTertiary, style = FalconType.body)
                }
                BasicTextField(
                    value = value,
                    onValueChange = onValue,
                    modifier = Modifier.fillMaxWidth().testTag(tag),
                    textStyle = FalconType.body.copy(color = colors.textPrimary),
                    singleLine = singleLine,
                    minLines = if (singleLine) 1 else 2,
                    maxLines = if (singleLine) 1 else 8,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = if (singleLine) ImeAction.Next else ImeAction.Default,
                    ),
                    cursorBrush = SolidColor(colors.chatsGold),
                )
            }
            // Counts the trimmed length, matching the check in ChannelEditScreen. Leading or
            // trailing spaces neither show the counter nor push the text over the limit.
            val length = value.trim().length
            if (length >= counterFrom) {
                Text(
                    text = stringResource(R.string.chedit_counter, length, max),
                    color = if (length > max) colors.danger else colors.textTertiary,
                    style = FalconType.caption1,
                )
            }
        }
    }
}

/**
 * Переносит новое название и описание канала в кеш списка чатов. Если канала в кеше нет,
 * кеш не перезаписывается.
 */
suspend fun renameChannelInCache(app: AppContainer, chatId: String, name: String?, about: String?) {
    // Reads the whole cached chat list so it can be rewritten in a single save.
    val cached = app.cache.loadChats()
    // Returns early, so the cache is left untouched when the channel is not in it.
    if (cached.none { it.id == chatId }) return
    // Only the matching chat gets the new title and description, exactly as given, including null
    // values; every other entry is kept unchanged.
    app.cache.saveChats(
        cached.map { if (it.id == chatId) it.copy(name = name, about = about) else it },
    )
}
