/*
 * Draws the main management page of one bot as a single lazy list: a header, a frozen note when
 * needed, rows that open the subpages, the actions and the rules footer. The edit rows open only
 * while the card is active, while the log row always opens. Actions run on a remembered coroutine
 * scope: opening the personal chat, revoking the key, restoring, and deleting after a confirm
 * alert. The flags asking, busy, restoring and opening are keyed on card.id, so they reset when
 * another bot is shown; opening and busy stop a repeated tap from starting a second call.
 */
package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyOff
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.settings.SettingsTopBar

/**
 * The first page of a bot's management: its header, the rows that open each subpage
 * ([BotPage]), the chat with the bot, the key revoke and the delete (or restore) action.
 */
@Composable
fun BotMainPage(
    app: AppContainer,
    card: BotCard,
    onBack: () -> Unit,
    onPage: (BotPage) -> Unit,
    onUpdate: (BotCard) -> Unit,
    onReload: () -> Unit,
    onOpenChat: (String) -> Unit,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on card.id, so they start false again for another bot; asking drives the delete
    // confirmation below.
    val asking = remember(card.id) { mutableStateOf(false) }
    val busy = remember(card.id) { mutableStateOf(false) }
    val restoring = remember(card.id) { mutableStateOf(false) }
    // The other flags stay MutableState objects because they are handed to the helpers below;
    // opening is only changed in this function.
    var opening by remember(card.id) { mutableStateOf(false) }
    // Subpages edit the bot, so they open only while it is active.
    val editable = card.isActive
    Column(Modifier.fillMaxSize().background(c.surface).testTag("bot.manage.main")) {
        SettingsTopBar(card.name, onBack = onBack)
        // weight(1f) gives the list all the height under the top bar.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
            item(key = "head") {
                Column(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Avatar(id = card.id, name = card.name, path = card.avatar, size = 72.dp)
                    Text(card.name, style = FalconType.headline, color = c.textPrimary)
                    if (card.username.isNotBlank()) Text("@${card.username}", style = FalconType.subheadline, color = c.textSecondary)
                    BotBadge()
                    // The line under the badge names the delivery mode, with its text chosen by
                    // deliveryRes from card.delivery.
                    Text(stringResource(deliveryRes(card.delivery)), style = FalconType.footnote, color = c.textTertiary)
                }
            }
            // A frozen bot gets a warning item between the header and the rows.
            if (card.isFrozen) item(key = "frozen") { BotFrozenNoteItem() }
            item(key = "rows") {
                SettingsGroup {
                    // open passes null instead of a click handler while the bot is not active, so
                    // the five edit rows lose their action together.
                    fun open(page: BotPage): (() -> Unit)? = if (editable) ({ onPage(page) }) else null
                    SettingsRow(stringResource(R.string.p4_row_info), Icons.Outlined.Info, c.accent, Modifier.testTag("bot.manage.info"), open(BotPage.Info))
                    SettingsRow(stringResource(R.string.p4_row_commands), Icons.Outlined.Terminal, c.accent, Modifier.testTag("bot.manage.commands"), open(BotPage.Commands))
                    SettingsRow(stringResource(R.string.mybots_key), Icons.Outlined.Key, c.accent, Modifier.testTag("bot.manage.key"), open(BotPage.Key))
                    SettingsRow(stringResource(R.string.p4_row_apps), Icons.Outlined.Apps, c.accent, Modifier.testTag("bot.manage.apps"), open(BotPage.MiniApps))
                    SettingsRow(stringResource(R.string.p4_row_settings), Icons.Outlined.Settings, c.accent, Modifier.testTag("bot.manage.settings"), open(BotPage.BotSettings))
                    // The log row skips open(), so it stays tappable in any bot state; it ends the
                    // group without a divider.
                    SettingsRow(stringResource(R.string.p4_log), Icons.Outlined.List, c.accent, Modifier.testTag("bot.manage.log"), { onPage(BotPage.Log) }, showDivider = false)
                }
            }
            item(key = "actions") {
                SettingsGroup {
                    // A deleted bot has no chat row.
                    if (!card.isDeleted) {
                        SettingsRow(stringResource(R.string.bot_write), Icons.Outlined.ChatBubbleOutline, c.accent, Modifier.testTag("bot.manage.chat"), {
                            // opening blocks a second tap while the chat lookup runs and is
                            // cleared after success or failure.
                            if (!opening) {
                                opening = true
                                scope.launch {
                                    // The id of the personal chat goes to onOpenChat; any error
                                    // shows a notice instead.
                                    runCatching { app.api.personalChat(card.id).id }
                                        .onSuccess(onOpenChat)
                                        .onFailure { Notices.show(context.getString(R.string.bot_failed)) }
                                    opening = false
                                }
                            }
                        })
                    }
                    // Revoke appears only when the card holds a key and the bot is active.
                    if (card.key != null && editable) {
                        SettingsRow(stringResource(R.string.p4_key_revoke), Icons.Outlined.KeyOff, c.danger, Modifier.testTag("bot.manage.revoke"), {
                            scope.launch { revokeKey(onReload, app, card, context) }
                        }, destructive = true)
                    }
                    // A deleted bot gets restore in place of delete, so the group ends with
                    // exactly one of the two.
                    if (card.isDeleted) {
                        SettingsRow(stringResource(R.string.mybots_restore), Icons.Outlined.Restore, c.accent, Modifier.testTag("bot.manage.restore"),
                            restoreAction(scope, restoring, app, card, onUpdate, context), showDivider = false)
                    } else {
                        // Delete only raises the confirmation; the real call waits for onConfirm
                        // in the alert below.
                        SettingsRow(stringResource(R.string.p4_delete_bot), Icons.Outlined.Delete, c.danger, Modifier.testTag("bot.manage.delete"),
                            { asking.value = true }, destructive = true, showDivider = false)
                    }
                }
            }
            item(key = "rules") { BotRulesFooterItem() }
        }
    }
    // Drawn after the Column, over the page, while asking is true.
    if (asking.value) {
        FalconAlert(
            title = stringResource(R.string.p4_delete_title, card.name),
            onDismiss = { asking.value = false },
            modifier = Modifier.testTag("bot.manage.delete.confirm"),
            message = stringResource(R.string.p4_delete_text),
            confirmLabel = stringResource(R.string.p4_delete_confirm),
            destructive = true,
            onConfirm = {
                if (!busy.value) {
                    // Set before launching, so repeated confirm taps start only one deleteBot,
                    // which receives both asking and busy.
                    busy.value = true
                    scope.launch { deleteBot(app, card, context, onBack, asking, busy) }
                }
            },
        )
    }
}

/** Tells the owner that the bot is turned off and can't be changed. */
@Composable
fun BotFrozenNote() {
    val c = Falcon.colors
    // Outer padding, then the tinted rounded background, then inner padding: the tint is inset
    // 16dp from the sides and the text sits 12dp inside it.
    Text(
        stringResource(R.string.mybots_frozen),
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(c.danger.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("bot.frozen"),
        color = c.dangerText,
        style = FalconType.footnote,
    )
}

/** The line under bot pages that links the bot rules; [tag] names it for tests. */
@Composable
fun BotRulesFooter(tag: String = "bot.rules", centered: Boolean = false) {
    val c = Falcon.colors
    val context = LocalContext.current
    // The tap opens the rules address from BotRules.rulesUrl for the language siteLang returns;
    // centered changes only the text alignment.
    Text(
        stringResource(R.string.p4_rules_footer),
        Modifier
            .fillMaxWidth()
            .clickable { openSite(context, BotRules.rulesUrl(siteLang(context))) }
            .padding(horizontal = 24.dp, vertical = 12.dp)
            .testTag(tag),
        color = c.textSecondary,
        style = FalconType.footnote,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
    )
}
