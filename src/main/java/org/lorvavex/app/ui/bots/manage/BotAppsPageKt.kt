package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.chat.chatBarField
import org.lorvavex.app.ui.chat.chatBarPill
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotAppRules
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.setBotMenuButton
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsField
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.miniapp.MiniAppIcon
import org.lorvavex.app.ui.settings.ChoiceRow
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.lorvavex.app.data.BotAppBrief
import org.lorvavex.app.data.editBotApp
import org.lorvavex.app.data.setBotMainApp

// Compact preview of the bot menu button as it appears in the chat bar.
// A null text shows the default menu label with a "/" glyph instead of the apps icon.
@Composable
private fun MenuPreview(text: String?) {
    val c = Falcon.colors
    // Resolved once, so the visible pill text and the row's semantics always show the same string.
    val label = text ?: stringResource(R.string.bot_menu)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clip comes before background so the 22dp rounding shapes the fill; padding after
        // background keeps the fill under the inner spacing.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(c.chatBarBackground)
                .padding(horizontal = 10.dp, vertical = 10.dp)
                .semantics {
                    // Both properties carry the label, so either one can be read from the node
                    // tagged "botmini.preview".
                    contentDescription = label
                    stateDescription = label
                }
                .testTag("botmini.preview"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The 160dp cap with single-line ellipsis keeps a long custom label from crowding out
            // the field beside it.
            Row(
                Modifier
                    .height(40.dp)
                    .widthIn(max = 160.dp)
                    .chatBarPill()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Tests the raw argument, not the label, because the label is never null.
                if (text == null) {
                    Text(
                        "/",
                        color = c.chatBarGold,
                        style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                    )
                } else {
                    // The icon is decorative; the label text beside it carries the meaning.
                    Icon(
                        Icons.Outlined.Apps,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = c.chatBarGold,
                    )
                }
                Text(
                    label,
                    color = c.chatBarGold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            // Weight gives this empty field all width left after the pill and the 8dp gap.
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .chatBarField(),
            )
        }
        Text(
            stringResource(R.string.p4_preview_footer),
            modifier = Modifier.padding(start = 8.dp, top = 6.dp),
            color = c.textSecondary,
            style = FalconType.footnote,
        )
    }
}

/** Editor for the bot's menu button: either the command list or one of the owner's mini apps with its label. */
@Composable
internal fun BotMenuButtonPage(
    container: AppContainer,
    card: BotCard,
    onSaved: (BotCard) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val apps = container.botApps
    val currentAppId = remember { mutableStateOf(card.menuCurrentAppId) }
    val currentText = remember { mutableStateOf(card.menuButtonText.orEmpty()) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Runs once while this page stays composed.
    LaunchedEffect(Unit) { apps.loadOwnerApps() }
    // A zero or negative limit from the card still allows one code point, so a limit of 0 becomes
    // 1.
    val maxLength = card.menuLengthLimit.coerceAtLeast(1)
    // Code points, not chars, so a surrogate-pair emoji counts as 1 where String.length gives 2.
    // This must match the count in save() so the counter and the check agree.
    val length = currentText.value.trim().codePointCount(0, currentText.value.trim().length)

    // The label is only checked when a mini app is chosen; its length is counted in code points.
    fun save() {
        // Ignores a second tap while a request is in flight, on top of the disabled button.
        if (saving.value) return
        val trimmed = currentText.value.trim()
        val used = trimmed.codePointCount(0, trimmed.length)
        // With the command list chosen the app id is null and the label is not checked. With an
        // app chosen it needs 1 to maxLength code points after trimming.
        if (currentAppId.value != null && (used < 1 || used > maxLength)) {
            error.value = context.getString(R.string.botapp_err_menu_text)
            return
        }
        saving.value = true
        error.value = null
        scope.launch {
            runCatching { setBotMenuButton(container.api, card.id, currentAppId.value, currentText.value.trim()) }
                .onSuccess {
                    Notices.show(context.getString(R.string.p4_saved))
                    onSaved(it)
                }
                .onFailure { error.value = botAppRefusalText(context, it) }
            // Runs after either outcome, so the button is enabled again after a failure too.
            saving.value = false
        }
    }

    BotSubpage(
        title = stringResource(R.string.p4_menu_button),
        onBack = onBack,
        footer = {
            PrimaryButton(
                title = stringResource(R.string.common_save),
                onClick = { save() },
                enabled = !saving.value,
                modifier = Modifier.fillMaxWidth(),
                testTag = "botapp.menu.save",
            )
        },
    ) {
        // A blank label previews as the default title. Null previews the command list.
        val menuDisplay = if (currentAppId.value != null) currentText.value.trim().ifBlank { stringResource(R.string.p4_menu_button) } else null
        MenuPreview(menuDisplay)

        SettingsGroup(footer = stringResource(R.string.botapp_menu_hint)) {
            ChoiceRow(
                title = stringResource(R.string.botapp_menu_commands),
                isSelected = currentAppId.value == null,
                onSelect = {
                    currentAppId.value = null
                    error.value = null
                },
                modifier = Modifier.testTag("botapp.menu.commands"),
                hasNext = apps.ownerApps.isNotEmpty(),
            )
            apps.ownerApps.forEachIndexed { index, app ->
                ChoiceRow(
                    title = app.name,
                    isSelected = currentAppId.value == app.id,
                    onSelect = {
                        currentAppId.value = app.id
                        error.value = null
                        if (currentText.value.trim().isBlank()) {
                            // Only fills a blank label, so text the user typed survives switching
                            // between apps.
                            currentText.value = BotAppRules.menuTextFrom(app.name, maxLength)
                        }
                    },
                    modifier = Modifier.testTag("botapp.menu.app.${app.shortName}"),
                    hasNext = index != apps.ownerApps.lastIndex,
                    leading = { MiniAppIcon(app.name, app.icon, 28.dp) },
                )
            }
        }
        // The notice waits for apps.answer to be set, so an unset answer with no apps shows
        // nothing.
        if (apps.answer != null && apps.ownerApps.isEmpty()) {
            Text(
                text = stringResource(R.string.botapp_menu_no_apps),
                style = FalconType.footnote,
                color = Falcon.colors.textSecondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 12.dp),
            )
        }

        if (currentAppId.value != null) {
            SettingsGroup(
                header = stringResource(R.string.botapp_menu_text),
                footer = error.value ?: "$length / $maxLength",
                footerColor = if (error.value != null || length > maxLength) {
                    Falcon.colors.danger
                } else {
                    Falcon.colors.textSecondary
                },
            ) {
                SettingsField(
                    value = currentText.value,
                    onChange = {
                        currentText.value = it
                        error.value = null
                    },
                    placeholder = stringResource(R.string.botapp_menu_text),
                    modifier = Modifier.testTag("botapp.menu.text"),
                )
            }
        } else {
            // The label group is hidden for the command list, so a save failure is shown here
            // instead.
            error.value?.let { text ->
                Text(
                    text = text,
                    style = FalconType.footnote,
                    color = Falcon.colors.danger,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp, vertical = 8.dp),
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.BotMainAppContent(
    error: MutableState<String?>,
    briefs: List<BotAppBrief>,
    selectedApp: MutableState<String?>,
    selectedMode: MutableState<String>,
    modeBriefs: List<BotAppBrief>,
) {
    SettingsGroup(
        footer = error.value ?: stringResource(R.string.botapp_main_hint),
        footerColor = if (error.value != null) Falcon.colors.danger else Falcon.colors.textSecondary,
    ) {
        briefs.forEach { brief ->
            ChoiceRow(
                label = brief.name,
                selected = selectedApp.value == brief.id,
                modifier = Modifier.testTag("botmini.app.${brief.shortName}"),
                leading = { MiniAppIcon(brief.name, brief.icon, size = 28.dp) },
                onClick = remember(selectedApp, brief, selectedMode, modeBriefs) {
                    {
                        selectedApp.value = brief.id
                        // Picking an app resets the mode to that app's stored mode, so saving
                        // right away sends no mode edit.
                        selectedMode.value = modeOf(modeBriefs, brief.id)
                        error.value = null
                    }
                },
            )
        }
        ChoiceRow(
            label = stringResource(R.string.p4_value_none),
            selected = selectedApp.value == null,
            modifier = Modifier.testTag("botmini.app.none"),
            onClick = remember(selectedApp) { {
                selectedApp.value = null
                error.value = null
            } },
        )
    }
    // The mode only matters for a chosen app, so there is no picker for none.
    if (selectedApp.value != null) {
        SettingsGroup(header = stringResource(R.string.p4_mode_section)) {
            LaunchModePicker(
                current = selectedMode.value,
                compact = true,
                tag = "botmini.mode",
                onClick = remember(selectedMode) { { it: String ->
                    selectedMode.value = it
                    error.value = null
                } },
            )
        }
    }
}

private fun saveBotMainApp(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    selectedApp: MutableState<String?>,
    selectedMode: MutableState<String>,
    error: MutableState<String?>,
    card: BotCard,
    container: AppContainer,
    appsState: BotAppsState,
    briefs: List<BotAppBrief>,
    context: Context,
    onSaved: (BotCard?) -> Unit,
) {
    // Ignore taps while a save is running so the same change is never sent twice.
    if (busy.value) return
    // Read both choices before launching, so edits made during the request do not change what this
    // save sends.
    val nextAppId = selectedApp.value
    val nextMode = selectedMode.value
    busy.value = true
    error.value = null
    scope.launch {
        runCatching {
            var nextCard = card
            // Only call the server when the main app really changed; a null id clears the main
            // app.
            if (nextAppId != card.mainAppId) nextCard = container.api.setBotMainApp(card.id, nextAppId)
            // The mode is sent only for a chosen app whose mode differs from the one listed in
            // briefs, so choosing none never edits a mode.
            if (nextAppId != null && nextMode != modeOf(briefs, nextAppId)) {
                val saved = container.api.editBotApp(card.id, nextAppId,
                    buildJsonObject { put("launchMode", JsonPrimitive(nextMode)) })
                saved.app?.let(appsState::put)
                // Keep the card from the first call when the edit returns no card.
                nextCard = saved.card ?: nextCard
            }
            nextCard
        }.onSuccess { saved ->
            Notices.show(context.getString(R.string.p4_saved))
            onSaved(saved)
        }.onFailure { error.value = botAppRefusalText(context, it) }
        // Runs after both success and failure, so the button is always enabled again.
        busy.value = false
    }
}
