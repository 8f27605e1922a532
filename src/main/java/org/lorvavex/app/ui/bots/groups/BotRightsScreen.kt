/*
 * Loads the chat and the bot, builds an editable rights draft, and saves it either as an add or as
 * an edit. The load effect fills place, entry, profile and draft together; the body waits for
 * place and draft before drawing the form. Each switch replaces draft with a copy, and save()
 * reads place, draft and entry to choose between addChatBot and editChatBot. busy keeps a second
 * save from starting while one runs, and failure holds the text of the last refusal.
 */
package org.lorvavex.app.ui.bots.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BOT_PLACE_CHANNEL
import org.lorvavex.app.data.BOT_PLACE_GROUP
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.data.BotRight
import org.lorvavex.app.data.ChatBotEntry
import org.lorvavex.app.data.addChatBot
import org.lorvavex.app.data.editChatBot
import org.lorvavex.app.data.parseLinkRights
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.bots.manage.chatBotRefusalText
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.CapsuleButton
import org.lorvavex.app.ui.common.CapsuleStyle
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.settingsSwitch
import org.lorvavex.app.ui.settings.SettingsTopBar

/**
 * Adds the bot [botId] to the chat [chatId], or edits the rights it already holds there.
 *
 * A new bot starts from the rights its add link asks for ([admin], the link's rights list);
 * a bot already in the chat starts from the rights it holds. In a channel a bot is always an
 * admin. [param] is the start parameter a group add passes on to the bot. [onDone] gets the chat
 * id and whether the change went through.
 */
@Composable
fun BotRightsScreen(
    container: AppContainer,
    chatId: String,
    botId: String,
    admin: String?,
    param: String?,
    onBack: () -> Unit,
    onDone: (String, Boolean) -> Unit,
    onOpenBotProfile: (String) -> Unit,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until a load succeeds; it holds the chat kind reduced to channel or group, which
    // decides the switches shown and is sent with the save.
    var place by remember { mutableStateOf<String?>(null) }
    // The bot's current membership in the chat, or null when it is not there; null makes save add
    // the bot and labels the button as add.
    var entry by remember { mutableStateOf<ChatBotEntry?>(null) }
    var profile by remember { mutableStateOf<BotProfile?>(null) }
    var draft by remember { mutableStateOf<RightsDraft?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry in ErrorBlock; as a key of the effect below, each increment runs the
    // load again.
    var attempt by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }

    // Runs again when the chat, the bot or the attempt count changes; a load still running for the
    // old keys is cancelled.
    LaunchedEffect(chatId, botId, attempt) {
        // Cleared first so a retry shows the loading state instead of the old error.
        failure = null
        runCatching { loadBotRights(container, chatId, botId) }
            .onSuccess { (_, answer, bot) ->
                val where = if (answer.kind == BOT_PLACE_CHANNEL) BOT_PLACE_CHANNEL else BOT_PLACE_GROUP
                val here = answer.bots.firstOrNull { it.id == botId }
                place = where
                entry = here
                profile = bot
                // For a bot already here the draft keeps only rights whose JSON value is the
                // boolean true; e.g. {"pin": true, "ban": false, "x": "yes"} yields {"pin"}. In a
                // channel the bot counts as admin whatever its status.
                draft = if (here != null) {
                    RightsDraft(
                        admin = where == BOT_PLACE_CHANNEL || here.status == "administrator",
                        rights = here.rights.filterValues { (it as? JsonPrimitive)?.booleanOrNull == true }.keys,
                    )
                } else {
                    // For a new bot the link decides: admin in a channel, or when the link asks
                    // for manage, or when it lists any right; a group link with neither starts the
                    // bot as a plain member.
                    val (rights, manage) = parseLinkRights(admin, where)
                    RightsDraft(admin = where == BOT_PLACE_CHANNEL || manage || rights.isNotEmpty(), rights = rights)
                }
            }
            .onFailure { failure = chatBotRefusalText(context, it) }
    }

    fun save() {
        // Nothing is sent until place and draft are loaded, and not while a save is already
        // running.
        val where = place ?: return
        val current = draft ?: return
        if (busy) return
        // Set before the coroutine starts, so a second tap in the same frame already sees it.
        busy = true
        scope.launch {
            // An error from either call lands in failure and the loaded form stays; only success
            // calls onDone, and only with true.
            runCatching {
                if (entry == null) {
                    container.api.addChatBot(chatId, botId, where, current.admin, current.rights, param)
                } else {
                    container.api.editChatBot(chatId, botId, where, current.admin, current.rights)
                }
            }
                .onSuccess { onDone(chatId, true) }
                .onFailure { failure = chatBotRefusalText(context, it) }
            // Reset after both outcomes, so the button can be pressed again.
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().background(c.surface)
            .semantics { testTagsAsResourceId = true }.testTag("botrights.screen"),
    ) {
        SettingsTopBar(stringResource(R.string.botg_rights_title), onBack = onBack)
        val where = place
        val current = draft
        // ErrorBlock replaces the form only when the load failed before place was set; once the
        // form is shown, a refusal appears inline instead.
        when {
            where == null && failure != null -> ErrorBlock(failure!!, { attempt++ })
            where == null || current == null -> LoadingCenter()
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                profile?.let { bot ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenBotProfile(bot.id) }
                            .padding(horizontal = 16.dp, vertical = 12.dp).testTag("botrights.bot"),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(id = bot.id, name = bot.displayName, path = bot.avatar, size = 44.dp)
                        Column(Modifier.weight(1f)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(bot.displayName, style = FalconType.headline, color = c.textPrimary)
                                BotBadge()
                            }
                            if (bot.username.isNotBlank()) Text("@${bot.username}", style = FalconType.footnote, color = c.textSecondary)
                        }
                    }
                }
                // A group bot may stay a plain member; a channel bot is always an admin.
                if (where == BOT_PLACE_GROUP) {
                    SettingsGroup(footer = stringResource(R.string.botg_rights_admin_footer)) {
                        SettingsRow(
                            title = stringResource(R.string.botg_rights_admin),
                            icon = Icons.Outlined.AdminPanelSettings,
                            tint = c.accent,
                            modifier = Modifier.testTag("botrights.admin"),
                            showDivider = false,
                            trailing = settingsSwitch(current.admin) { draft = current.copy(admin = it) },
                        )
                    }
                }
                // The rights list shows only for an admin. Turning admin off hides it but leaves
                // current.rights in the draft, and save still sends them with admin false.
                if (current.admin) {
                    // Which rights are listed depends on the place, and each row's title is also
                    // picked for the place.
                    val rights = BotRight.of(where)
                    SettingsGroup(header = stringResource(R.string.p4_rights_section)) {
                        // The last row draws no divider, so the group ends cleanly.
                        rights.forEachIndexed { i, right ->
                            SettingsRow(
                                title = stringResource(right.title(where)),
                                icon = Icons.Outlined.Check,
                                tint = c.accent,
                                modifier = Modifier.testTag("botrights.right.${right.api}"),
                                showDivider = i != rights.lastIndex,
                                trailing = settingsSwitch(right.api in current.rights) { on ->
                                    draft = current.copy(rights = if (on) current.rights + right.api else current.rights - right.api)
                                },
                            )
                        }
                    }
                }
                // Save refusals show here, under the form, instead of replacing it.
                failure?.let {
                    Text(it, Modifier.padding(horizontal = 24.dp, vertical = 8.dp).testTag("botrights.error"), color = c.danger, style = FalconType.footnote)
                }
                // The label follows entry: add for a bot not yet in the chat, save otherwise; busy
                // makes the button show progress.
                CapsuleButton(
                    text = stringResource(if (entry == null) R.string.botg_rights_add else R.string.p4_save),
                    onClick = ::save,
                    style = CapsuleStyle.PrimaryGradient,
                    modifier = Modifier.padding(16.dp).testTag("botrights.save"),
                    busy = busy,
                )
            }
        }
    }
}
