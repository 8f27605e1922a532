/*
 * Two Compose screens for editing a bot: one for its name, about and description text plus its
 * profile picture, and one for its list of slash commands. Each screen keeps draft state tied to
 * card.id and works out dirty and valid flags that control the save action of BotSubpage or
 * BotSubpageLazy. On save, each screen starts a coroutine that calls app.api, shows a notice and
 * passes the new card to onSaved. If the call fails, a BotManageException refusal becomes field
 * errors or row errors. Picture changes skip saving and report the new card through onUpdate
 * instead.
 */
package org.lorvavex.app.ui.bots.manage

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.BotCommand
import org.lorvavex.app.data.BotManageException
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.data.deleteBotPicture
import org.lorvavex.app.data.editMyBot
import org.lorvavex.app.data.saveBotCommands
import org.lorvavex.app.data.uploadBotPicture
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsField
import org.lorvavex.app.ui.common.SettingsGroup

/**
 * Trims the text and then counts Unicode code points, not UTF-16 chars, so a surrogate-pair emoji
 * counts as one. For example, "  hi " gives 2. The validity check and the on-screen counters both
 * use this count.
 */
private fun count(text: String): Int = text.trim().codePointCount(0, text.trim().length)

@Composable
fun BotInfoPage(
    app: AppContainer,
    card: BotCard,
    onBack: () -> Unit,
    onUpdate: (BotCard) -> Unit,
    onSaved: (BotCard) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The drafts are saveable and keyed on card.id, so they survive recreation and reset when a
    // different bot is shown. A new card with the same id, such as the one passed to onSaved, does
    // not reseed them.
    var name by rememberSaveable(card.id) { mutableStateOf(card.name) }
    var about by rememberSaveable(card.id) { mutableStateOf(card.about) }
    var description by rememberSaveable(card.id) { mutableStateOf(card.description) }
    var busy by remember { mutableStateOf(false) }
    var pictureBusy by remember { mutableStateOf(false) }
    // first holds the refused field name from the server, or null; second holds the text to
    // display.
    var error by remember { mutableStateOf<Pair<String?, String>?>(null) }
    val lim = card.limits
    // Values are compared after trimming, so edits that only add or remove surrounding whitespace
    // do not enable save.
    val dirty = name.trim() != card.name.trim() ||
        about.trim() != card.about.trim() ||
        description.trim() != card.description.trim()
    // The name must not be blank. Every field must stay within its limit when counted by code
    // points after trimming.
    val valid = name.isNotBlank() &&
        count(name) <= lim.nameMax &&
        count(about) <= lim.aboutMax &&
        count(description) <= lim.descriptionMax
    // A null uri means the user cancelled the picker, and nothing happens.
    val pick = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            pictureBusy = true
            // The upload runCatching is nested inside the crop's onSuccess. An upload failure
            // therefore shows the refusal text, and only a crop failure shows picture_crop_failed.
            scope.launch {
                runCatching { pickCroppedBotPicture(context, uri) }
                    .onSuccess { jpeg -> runCatching { app.api.uploadBotPicture(card.id, jpeg) }.onSuccess(onUpdate).onFailure { Notices.show(botRefusalText(context, it)) } }
                    .onFailure { Notices.show(context.getString(org.lorvavex.app.R.string.picture_crop_failed)) }
                // This is reached after either outcome, so the overlay clears even when the crop
                // or the upload fails.
                pictureBusy = false
            }
        }
    }
    // Does nothing while a save is in flight. The busy flag and the network call are shared with
    // the save button, which BotSubpage only offers when dirty and valid.
    fun save() {
        if (busy) return
        // Only changed fields are sent, and unchanged ones become null. For example, a draft "Bot
        // " against a stored "Bot" trims to equal values and gives null.
        val nameValue = name.trim().let { it.takeIf { value -> value != card.name.trim() } }
        val aboutValue = about.trim().let { it.takeIf { value -> value != card.about.trim() } }
        val descriptionValue = description.trim().let { it.takeIf { value -> value != card.description.trim() } }
        // When every value is null there is nothing to send, so no request is made.
        if (nameValue == null && aboutValue == null && descriptionValue == null) return
        busy = true
        error = null
        scope.launch {
            // Arguments are passed by position in the order name, description, about, which
            // differs from the order of the local declarations.
            runCatching { app.api.editMyBot(card.id, nameValue, descriptionValue, aboutValue) }
                .onSuccess {
                    Notices.show(context.getString(org.lorvavex.app.R.string.p4_saved))
                    onSaved(it)
                }
                .onFailure { t ->
                    val refusal = (t as? BotManageException)?.refusal
                    // The refusal may carry no field, or there may be no refusal at all. In that
                    // case the first value is null and the message shows as a general line.
                    error = refusal?.field to botRefusalText(context, t)
                }
            // Runs after success and after failure, so the save button becomes usable again either
            // way.
            busy = false
        }
    }

    BotSubpage(stringResource(org.lorvavex.app.R.string.p4_row_info), dirty, valid, busy, ::save, onBack, "botinfo.screen") {
        BotSubpageHeader(stringResource(org.lorvavex.app.R.string.p4_row_info), stringResource(org.lorvavex.app.R.string.p4_info_text), BotRules.Anchor.Profile, Icons.Outlined.Info)
        InfoPicture(
            card = card,
            busy = pictureBusy,
            onChoose = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onRemove = {
                pictureBusy = true
                scope.launch {
                    // A successful delete returns an updated card, which goes to onUpdate the same
                    // way an upload's card does.
                    runCatching { app.api.deleteBotPicture(card.id) }.onSuccess(onUpdate).onFailure { Notices.show(botRefusalText(context, it)) }
                    pictureBusy = false
                }
            },
        )
        // Any error whose field is not name, about or description, including a null field, appears
        // here above the fields.
        error?.takeUnless { it.first in setOf("name", "about", "description") }?.let { ErrorLine(it.second) }
        // Typing in any field clears the error, including errors that belong to another field.
        InfoField(stringResource(org.lorvavex.app.R.string.p4_info_name), name, { name = it; error = null }, stringResource(org.lorvavex.app.R.string.mybots_name_edit_hint), lim.nameMax, error?.takeIf { it.first == "name" }?.second, "botinfo.name", true)
        InfoField(stringResource(org.lorvavex.app.R.string.p4_info_about), about, { about = it; error = null }, stringResource(org.lorvavex.app.R.string.p4_info_about_footer), lim.aboutMax, error?.takeIf { it.first == "about" }?.second, "botinfo.about", false)
        InfoField(stringResource(org.lorvavex.app.R.string.p4_info_description), description, { description = it; error = null }, stringResource(org.lorvavex.app.R.string.p4_info_description_footer), lim.descriptionMax, error?.takeIf { it.first == "description" }?.second, "botinfo.description", false)
    }
}

@Composable
private fun InfoPicture(
    card: BotCard,
    busy: Boolean,
    onChoose: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = Falcon.colors
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(contentAlignment = Alignment.Center) {
            Avatar(id = card.id, name = card.name, path = card.avatar, size = 84.dp)
            // The dimming overlay matches the avatar's 84dp circle while an upload or delete is
            // running.
            if (busy) Box(Modifier.size(84.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f)), Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), Color.White, strokeWidth = 2.dp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            Text(stringResource(org.lorvavex.app.R.string.p4_info_photo), color = colors.chatsGoldText, style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled = !busy, onClick = onChoose).padding(horizontal = 10.dp, vertical = 6.dp).testTag("botinfo.photo"))
            // The remove action only appears when the card has an avatar path. Both actions are
            // disabled while busy.
            if (card.avatar != null) Text(stringResource(org.lorvavex.app.R.string.p4_info_photo_remove), color = colors.danger, style = FalconType.subheadline, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled = !busy, onClick = onRemove).padding(horizontal = 10.dp, vertical = 6.dp).testTag("botinfo.photo.remove"))
        }
    }
}

@Composable
private fun InfoField(header: String, value: String, onValue: (String) -> Unit, footer: String, max: Int, error: String?, tag: String, singleLine: Boolean) {
    val colors = Falcon.colors
    // The counter turns to the danger colour once the count goes over max, but input is not cut
    // off here. Save stays disabled through the valid flag instead.
    val used = count(value)
    SettingsGroup(header = header, footer = error ?: footer, footerColor = if (error != null) colors.danger else colors.textSecondary) {
        SettingsField(value, onValue, header, Modifier.testTag(tag), singleLine = singleLine, minLines = if (singleLine) 1 else 6, imeAction = if (singleLine) ImeAction.Next else ImeAction.Default)
    }
    // This empty box carries the same test tag as ErrorLine, so a test can detect a field error
    // the same way it detects a general error.
    if (error != null) Box(Modifier.testTag("botinfo.error"))
    Text(
        "$used / $max",
        color = if (used > max) colors.danger else colors.textTertiary,
        style = FalconType.caption1,
        textAlign = TextAlign.End,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 2.dp),
    )
}

@Composable
private fun ErrorLine(text: String) {
    Text(text, color = Falcon.colors.danger, style = FalconType.footnote, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp).testTag("botinfo.error"))
}

@Composable
fun BotCommandsPage(
    app: AppContainer,
    card: BotCard,
    onBack: () -> Unit,
    onSaved: (BotCard) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Existing drafts use their indices 0 to size−1 as keys, so new rows start at size. Keys only
    // ever increase, so a key is never reused after a deletion.
    var nextKey by remember(card.id) { mutableStateOf(card.commands.size) }
    // The list is remembered only by card.id, so it is not rebuilt from the returned commands
    // after a save of the same bot.
    val list = remember(card.id) { mutableStateListOf<CommandDraft>().also { draft -> card.commands.forEachIndexed { index, command -> draft += CommandDraft(index, command.command, command.description) } } }
    // Row errors are keyed by draft key rather than by list position, so they stay on the right
    // row when earlier rows are deleted.
    var rowErrors by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Compares the normalized drafts with the stored commands using ==. Changes to letter case,
    // whitespace or a leading slash alone do not count as changes.
    val dirty = collectedCommands(list) != card.commands

    fun save() {
        if (busy || collectedCommands(list) == card.commands) return
        busy = true
        error = null
        rowErrors = emptyMap()
        val sent = collectedCommands(list)
        // Holds the keys of the rows that are not blank, in order, so a refusal's r.index can be
        // looked up here. For example, with keys [0,1,2] and row 1 blank, keys becomes [0,2], and
        // index 1 maps to key 2.
        val keys = list.filterNot { it.command.isBlank() && it.description.isBlank() }.map { it.key }
        scope.launch {
            runCatching { app.api.saveBotCommands(card.id, sent) }
                .onSuccess {
                    Notices.show(context.getString(org.lorvavex.app.R.string.p4_saved))
                    // The saved card keeps every other field of the current card and takes the
                    // commands and commandsVersion from the response.
                    onSaved(card.copy(commands = it.commands, commandsVersion = it.commandsVersion))
                }
                .onFailure { t ->
                    val refusal = (t as? BotManageException)?.refusal
                    // Indices outside keys are dropped by getOrNull. Each remaining entry maps a
                    // draft key to the localized message for its code.
                    rowErrors = refusal?.errors.orEmpty().mapNotNull { r -> keys.getOrNull(r.index)?.let { key -> key to context.getString(commandRowRes(r.code)) } }.toMap()
                    error = botRefusalText(context, t)
                }
            busy = false
        }
    }

    // valid is always true here, so save is gated only by dirty and busy.
    BotSubpageLazy(stringResource(org.lorvavex.app.R.string.p4_row_commands), dirty, true, busy, ::save, onBack, "bot.manage.commands") {
        item(key = "head") { BotSubpageHeader(stringResource(org.lorvavex.app.R.string.p4_row_commands), stringResource(org.lorvavex.app.R.string.p4_commands_text), BotRules.Anchor.Commands, glyph = "/") }
        item(key = "hint") {
            Text(
                error ?: stringResource(if (list.isEmpty()) org.lorvavex.app.R.string.mybots_commands_empty else org.lorvavex.app.R.string.mybots_commands_hint),
                color = if (error != null) Falcon.colors.danger else Falcon.colors.textSecondary,
                style = FalconType.footnote,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp).testTag("bot.manage.commands.note"),
            )
        }
        // Keying items by draft key lets each row keep its identity and error when rows above it
        // are removed.
        itemsIndexed(list, key = { _, draft -> draft.key }) { index, draft ->
            CommandRow(
                index = index,
                row = draft,
                card = card,
                error = rowErrors[draft.key],
                onDelete = { list.removeAll { it.key == draft.key } },
            )
        }
        item(key = "add") {
            // The limit counts every draft, blank ones included, so blank rows also use up slots
            // before the add row disappears.
            if (list.size < card.limits.commandsMax) AddCommandRow { list += CommandDraft(nextKey, "", ""); nextKey += 1 }
        }
    }
}

/**
 * Trims the command, removes one leading slash and lowercases it, then trims the description. Rows
 * where both parts end up empty are dropped. For example, " /Start " becomes "start".
 */
private fun collectedCommands(list: List<CommandDraft>): List<BotCommand> =
    list.map { row -> BotCommand(row.command.trim().removePrefix("/").lowercase(), row.description.trim()) }.filter { it.command.isNotEmpty() || it.description.isNotEmpty() }

@Composable
internal fun CommandRow(index: Int, row: CommandDraft, card: BotCard, error: String?, onDelete: () -> Unit) {
    val colors = Falcon.colors
    SettingsGroup(modifier = Modifier.testTag("bot.manage.command.$index"), footer = error, footerColor = colors.danger) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SettingsField(
                row.command,
                { if (it.length <= card.limits.commandMax + 1) row.command = it.replace(" ", "") },
                stringResource(org.lorvavex.app.R.string.mybots_command_field),
                Modifier.weight(1f).testTag("bot.manage.command.$index.name"),
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
                prefix = "/",
            )
            // Deletion goes through onDelete, which removes the row by its key rather than by its
            // position.
            Icon(
                Icons.Outlined.RemoveCircleOutline,
                stringResource(org.lorvavex.app.R.string.mybots_command_delete),
                Modifier.padding(end = 12.dp).size(24.dp).clickable(onClick = onDelete).testTag("bot.manage.command.$index.delete"),
                tint = colors.danger,
            )
        }
        RowDivider(16)
        SettingsField(
            row.description,
            { if (it.length <= card.limits.commandDescriptionMax) row.description = it },
            stringResource(org.lorvavex.app.R.string.mybots_command_description),
            Modifier.testTag("bot.manage.command.$index.description"),
            singleLine = false,
            minLines = 3,
        )
    }
}

@Composable
private fun AddCommandRow(onAdd: () -> Unit) {
    val colors = Falcon.colors
    // Shows the accent-coloured add action. The caller decides whether to show it, based on
    // commandsMax.
    SettingsGroup {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onAdd).testTag("bot.manage.command.add").padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Add, null, Modifier.size(22.dp), tint = colors.accent)
            Text(stringResource(org.lorvavex.app.R.string.mybots_command_add), color = colors.accent, style = FalconType.body)
        }
    }
}
