/*
 * Builds the form for creating a bot: an optional photo, a name, an About text and a username
 * whose availability is checked over the network as the user types. CreateBotScreen holds all form
 * state and runs three effects: a one-time refresh of BotsSupport, a suggestion prefetch keyed on
 * the name, and an availability check keyed on the username. Both keyed effects are restarted on
 * every change, so their delays act as debounces. The private composables only draw and report
 * edits back through callbacks. Creating posts the bot, then applies an optional About edit and a
 * picture upload, and opens the new bot.
 */
package org.lorvavex.app.ui.bots.manage

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotManageException
import org.lorvavex.app.data.BotNameCheck
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.data.checkBotName
import org.lorvavex.app.data.createMyBot
import org.lorvavex.app.data.editMyBot
import org.lorvavex.app.data.uploadBotPicture
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.media.MediaPrep
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsField
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.settings.CapsuleButton
import org.lorvavex.app.ui.settings.CapsuleStyle
import org.lorvavex.app.ui.settings.SettingsTopBar

/** Debounce before firing a name check. */
private const val CHECK_PAUSE_MS = 400L

/**
 * Create-bot screen: optional photo, name, About, and a username that must
 * check out as free before Create enables. On success, opens the new bot.
 */
@Composable
fun CreateBotScreen(
    app: AppContainer,
    onBack: () -> Unit,
    onOpenBot: (botId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // manage2 is read here and passed to BotRules.createBody and BotRules.aboutAfterCreate, so the
    // request body and the follow-up About edit both depend on its current value.
    val manage2 by BotsSupport.manage2.collectAsState()

    // The four entered values use rememberSaveable, so they survive recreation of the screen. The
    // check result, suggestions, busy flag and error below use plain remember and start empty
    // again.
    var name by rememberSaveable { mutableStateOf("") }
    var about by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var photo by rememberSaveable { mutableStateOf<Uri?>(null) }
    var showPhotoSheet by remember { mutableStateOf(false) }
    var check by remember { mutableStateOf<BotNameCheck?>(null) }
    var checking by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf(emptyList<String>()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A null result means the picker was dismissed, and in that case the current photo is kept
    // rather than cleared.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { picked -> if (picked != null) photo = picked }
    fun pickPhoto() {
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    // Best-effort refresh; failures are ignored.
    LaunchedEffect(app) {
        // The effect is keyed on app, so it runs once for each container instance. Any exception
        // from the refresh is dropped.
        runCatching {
            BotsSupport.refresh(app.api, app.tokens.currentUserId())
        }
    }

    // With no username entered, prefetch suggestions from the name.
    LaunchedEffect(name) {
        // A new keystroke in the name cancels this coroutine during its delay. The request only
        // goes out once the name has been still for CHECK_PAUSE_MS.
        val stem = name.trim()
        // Once a username has been typed, the name no longer drives suggestions. The username
        // effect takes over and may replace them.
        if (stem.isEmpty() || username.isNotBlank()) return@LaunchedEffect
        delay(CHECK_PAUSE_MS)
        // Only a reply with ok set replaces the suggestions. A failed call or a reply without ok
        // keeps the previous list.
        runCatching { app.api.checkBotName(stem) }
            .onSuccess { if (it.ok) suggestions = it.suggestions }
    }

    // Debounced availability check against the custom username.
    LaunchedEffect(username) {
        // Clearing the old result first stops a verdict for the previous text from being shown
        // next to the new text while the check is pending.
        check = null
        val entered = username.trim()
        // With an empty entry there is nothing to check. Checking is switched off, so the status
        // line and the suggestion filter see an idle state.
        if (entered.isEmpty()) { checking = false; return@LaunchedEffect }
        checking = true
        delay(CHECK_PAUSE_MS)
        // The current name is sent along with the entry. New suggestions are applied only when the
        // username is refused and the reply carries some, so a free username leaves the old chips
        // in place.
        runCatching { app.api.checkBotName(name.trim(), entered) }
            .onSuccess {
                check = it
                if (!it.ok && it.suggestions.isNotEmpty()) suggestions = it.suggestions
            }
            .onFailure { check = null }
        // Reached after success or failure. If a newer keystroke cancels this coroutine during the
        // delay, the restarted effect sets checking again itself.
        checking = false
    }

    // While a check is pending the state is forced to null, so canCreate and the status line both
    // see "unknown" instead of a stale verdict.
    val usernameState = if (checking) null else BotRules.usernameState(check)
    val ready = BotRules.canCreate(name, usernameState, about)

    fun create() {
        // This recomputes the state from check without the checking override and refuses re-entry
        // while busy. Because of this, a double tap or a tap during a pending check cannot start a
        // second request.
        if (busy || !BotRules.canCreate(name, BotRules.usernameState(check), about)) return
        busy = true
        error = null
        scope.launch {
            // On failure, getOrNull yields null and the launch returns early. busy was already
            // reset in onFailure, so the form becomes usable again with the error shown.
            val created = runCatching {
                app.api.createMyBot(BotRules.createBody(name, username, about, manage2))
            }.onFailure { failure ->
                // A refused username may come with suggestions; show them under
                // the username field.
                val refusal = (failure as? BotManageException)?.refusal
                // Only a refusal with code "username_invalid" gets the username-specific
                // treatment. Its reason is mapped to a string, falling back to botRefusalText when
                // usernameReasonRes returns null. Every other failure goes straight to
                // botRefusalText.
                error = if (refusal != null && refusal.code == "username_invalid") {
                    // An empty suggestion list in the refusal leaves the current chips unchanged
                    // instead of wiping them.
                    if (refusal.suggestions.isNotEmpty()) suggestions = refusal.suggestions
                    usernameReasonRes(refusal.reason)?.let { context.getString(it) }
                        ?: botRefusalText(context, failure)
                } else {
                    botRefusalText(context, failure)
                }
                busy = false
            }.getOrNull() ?: return@launch
            // Best-effort follow-up edit for the About text.
            BotRules.aboutAfterCreate(about, manage2)?.let { aboutBody ->
                runCatching { app.api.editMyBot(created.id, about = aboutBody) }
            }
            // The flag stays true when no photo was picked. It becomes false if MediaPrep returns
            // null or the upload throws. Either way the bot already exists, so the flow continues.
            var pictureOk = true
            photo?.let { picked ->
                val jpeg = MediaPrep.preparePhoto(context, picked)
                pictureOk = jpeg != null &&
                    runCatching { app.api.uploadBotPicture(created.id, jpeg) }.isSuccess
                // The prepared file is deleted after the upload attempt, whether or not it
                // succeeded, and a failing delete is ignored.
                runCatching { jpeg?.delete() }
            }
            // Both outcomes end by opening the bot. Only the notice text differs: created, or
            // created but the picture failed.
            Notices.show(
                context.getString(
                    if (pictureOk) R.string.p4_bot_created else R.string.p4_picture_failed,
                ),
            )
            busy = false
            onOpenBot(created.id)
        }
    }

    val falcon = Falcon.colors
    // imePadding comes after background, so the surface colour still fills the area behind the
    // keyboard while the content is pushed above it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(falcon.surface)
            .imePadding()
            // Expose test tags as resource ids for UI automation.
            .semantics { testTagsAsResourceId = true }
            .testTag("newbot.screen"),
    ) {
        SettingsTopBar(
            title = "",
            onBack = onBack,
        )
        // The weighted scrolling column takes the leftover height, which keeps NewBotBottom pinned
        // below it instead of scrolling away.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // With no photo, a tap opens the picker directly. With a photo, it opens a sheet
            // offering to replace or remove it.
            NewBotPhoto(
                photo,
                onTap = { if (photo == null) pickPhoto() else { showPhotoSheet = true } },
            )
            NewBotTitle()
            NewBotFields(
                name = name,
                about = about,
                onNameChange = { name = it; error = null },
                onAboutChange = { about = it; error = null },
            )
            // Each edit clears the error, and the changed username restarts the availability
            // effect above.
            NewBotUsername(
                username = username,
                state = usernameState,
                checking = checking,
                onChange = {
                    // Strip spaces from the entry.
                    username = it.replace(" ", "")
                    error = null
                },
            )
            // Suggested usernames, shown while none is entered or the entered
            // one is not free.
            if (
                suggestions.isNotEmpty() &&
                (username.isBlank() || (usernameState != null && usernameState != "ok"))
            ) {
                // Picking a chip sets the username, which restarts the check for that value, so a
                // suggestion is verified like typed input. While that check runs, usernameState is
                // null and the chips hide.
                SuggestionChips(suggestions) { pick -> username = pick; error = null }
            }
        }
        NewBotBottom(
            ready = ready,
            busy = busy,
            error = error,
            onCreate = ::create,
        )
    }

    // The sheet is only reachable when a photo is set. Both actions close it before acting.
    if (showPhotoSheet) {
        FalconConfirmSheet(
            actions = listOf(
                ConfirmAction(
                    title = context.getString(R.string.p4_info_photo),
                    onClick = { showPhotoSheet = false; pickPhoto() },
                ),
                ConfirmAction(
                    title = context.getString(R.string.p4_info_photo_remove),
                    onClick = { showPhotoSheet = false; photo = null },
                    destructive = true,
                ),
            ),
            onDismiss = { showPhotoSheet = false },
            title = stringResource(R.string.mybots_item_picture),
        )
    }
}

/** Optional bot photo picker: an 88dp circle with a camera icon and a gold ring. */
@Composable
private fun NewBotPhoto(photo: Uri?, onTap: () -> Unit) {
    val falcon = Falcon.colors
    val label = stringResource(R.string.p4_newbot_photo_a11y)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The clip is applied before background and the click handler, so both the fill and the
        // touch area are circular.
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(falcon.surfaceTertiary)
                .border(1.dp, falcon.chatsGold.copy(alpha = 0.5f), CircleShape)
                .clickable(onClick = onTap)
                .semantics { contentDescription = label }
                .testTag("newbot.photo"),
            contentAlignment = Alignment.Center,
        ) {
            // The picked Uri is loaded directly and cropped to fill the circle. The Box's content
            // description covers accessibility for both branches.
            if (photo != null) {
                AsyncImage(
                    model = photo,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Icon(
                    Icons.Outlined.AddAPhoto,
                    contentDescription = null,
                    tint = falcon.chatsGold,
                    modifier = Modifier.size(32.dp),
                )
            }
        }
    }
}

/** The screen's title and explanation. */
@Composable
private fun NewBotTitle() {
    val falcon = Falcon.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = stringResource(R.string.p4_newbot_title),
            style = FalconType.title2.copy(fontWeight = FontWeight.Bold),
            color = falcon.textPrimary,
        )
        Text(
            text = stringResource(R.string.p4_newbot_text),
            style = FalconType.subheadline,
            color = falcon.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

/** The name and About fields, with an About length counter. */
@Composable
private fun NewBotFields(
    name: String,
    about: String,
    onNameChange: (String) -> Unit,
    onAboutChange: (String) -> Unit,
) {
    val falcon = Falcon.colors
    // The counter comes from BotRules.aboutCount rather than about.length, so it may count
    // differently from UTF-16 units. The footer appears only once something is typed and turns red
    // above 120.
    val count = BotRules.aboutCount(about)
    SettingsGroup(
        footer = if (about.isNotEmpty()) "$count / 120" else null,
        footerColor = if (count > 120) falcon.danger else falcon.textTertiary,
    ) {
        SettingsField(
            value = name,
            onValueChange = { entry ->
                // Names are limited to 64 code points.
                if (entry.codePointCount(0, entry.length) <= 64) onNameChange(entry)
            },
            placeholder = stringResource(R.string.p4_newbot_name),
            modifier = Modifier.testTag("newbot.name"),
            imeAction = ImeAction.Next,
        )
        SettingsField(
            value = about,
            onValueChange = { onAboutChange(BotRules.clampAbout(it)) },
            placeholder = stringResource(R.string.p4_newbot_about),
            modifier = Modifier.testTag("newbot.about"),
            singleLine = false,
            minLines = 3,
        )
    }
}

/** The @username field with its live availability status. */
@Composable
private fun NewBotUsername(
    username: String,
    state: String?,
    checking: Boolean,
    onChange: (String) -> Unit,
) {
    val falcon = Falcon.colors
    // The footer echoes the trimmed username, or the hint string while the field is blank.
    val shown = username.trim().ifBlank { stringResource(R.string.p4_newbot_username_hint) }
    SettingsGroup(
        footer = stringResource(R.string.p4_newbot_username_footer, shown),
    ) {
        SettingsField(
            value = username,
            onValueChange = { entry ->
                if (entry.length <= 33) onChange(entry)
            },
            placeholder = stringResource(R.string.p4_newbot_username_hint),
            modifier = Modifier.testTag("newbot.username"),
            prefix = "@",
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        )
    }
    // Live availability status; green only when the username is free.
    val status: Pair<String, Boolean>? = when {
        // The cases are tried in order. A blank field shows nothing. A pending check shows the
        // checking text in the good colour. "ok" shows the free text. Any other state shows its
        // mapped reason, or the chars reason when unmapped. Null after a check, as when the call
        // failed, shows nothing.
        username.isBlank() -> null
        checking -> stringResource(R.string.mybots_username_checking) to true
        state == "ok" -> stringResource(R.string.mybots_username_free) to true
        state != null -> (usernameReasonRes(state)?.let { stringResource(it) }
            ?: stringResource(R.string.mybots_reason_chars)) to false
        else -> null
    }
    status?.let { (text, isGood) ->
        Text(
            text = text,
            style = FalconType.footnote.copy(fontWeight = FontWeight.Medium),
            color = if (isGood) falcon.online else falcon.danger,
            modifier = Modifier
                .padding(horizontal = 32.dp, vertical = 4.dp)
                .semantics { stateDescription = state ?: "" }
                .testTag("newbot.username.state"),
        )
    }
}

/** Up to three suggested usernames as tappable chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SuggestionChips(suggestions: List<String>, onPick: (String) -> Unit) {
    val falcon = Falcon.colors
    Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp),
    ) {
        Text(
            text = stringResource(R.string.mybots_suggestions),
            style = FalconType.footnote,
            color = falcon.textSecondary,
        )
        Spacer(Modifier.height(6.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // At most three chips are drawn, however many suggestions the server returned. The
            // test tag embeds each suggestion so tests can tap a specific one.
            suggestions.take(3).forEach { suggestion ->
                Text(
                    text = "@$suggestion",
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(falcon.surfaceSecondary)
                        .clickable { onPick(suggestion) }
                        .testTag("newbot.suggestion.$suggestion")
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    color = falcon.chatsGoldText,
                    fontSize = 15.sp,
                )
            }
        }
    }
}

/** Error line, the Create capsule and the rules footer at the bottom. */
@Composable
private fun NewBotBottom(
    ready: Boolean,
    busy: Boolean,
    error: String?,
    onCreate: () -> Unit,
) {
    val falcon = Falcon.colors
    // The rules footer hides while the keyboard is up; the capsule stays.
    val imeOpen = WindowInsets.isImeVisible
    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
        if (error != null) {
            Text(
                text = error,
                style = FalconType.footnote,
                color = falcon.danger,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 4.dp)
                    .testTag("newbot.error"),
            )
        }
        // The button is enabled from ready, which treats a pending check as unknown. create()
        // repeats its own check independently of this flag.
        CapsuleButton(
            text = stringResource(R.string.p4_newbot_create),
            onClick = onCreate,
            style = CapsuleStyle.PrimaryGradient,
            enabled = ready,
            busy = busy,
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp)
                .testTag("newbot.create"),
        )
        if (!imeOpen) {
            BotRulesFooter("newbot.rules", true)
        }
    }
}
