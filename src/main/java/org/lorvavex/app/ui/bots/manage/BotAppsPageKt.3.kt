package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotAppBrief
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.editBotApp
import org.lorvavex.app.data.setBotMainApp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.miniapp.MiniAppIcon
import org.lorvavex.app.ui.settings.ChoiceRow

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
