package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotAppRules
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.setBotMenuButton
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsField
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.miniapp.MiniAppIcon
import org.lorvavex.app.ui.settings.ChoiceRow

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
