package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryStd
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.SwapCalls
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.data.formatSize
import org.lorvavex.app.design.EnergySettings
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.security.LockDelay
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.TabContext

// Enabling the lock needs an available lock and an explained prompt first;
// disabling it goes through the container's confirmation dialog.
private fun onLockToggled(
    scope: CoroutineScope,
    container: AppContainer,
    lockAvailable: MutableState<Boolean>,
    lockAlert: MutableState<LockAlert>,
    lockExplained: MutableState<Boolean>,
    enabled: Boolean
) {
    // This check runs before the enabled branch, so an unavailable lock shows the Unavailable
    // alert for both enabling and disabling, and nothing is saved.
    if (!lockAvailable.value) {
        lockAlert.value = LockAlert.Unavailable
        return
    }
    if (enabled) {
        // Enabling goes ahead only once lockExplained is true. Until then only the Explain alert
        // is shown and the setting stays off.
        if (!lockExplained.value) {
            lockAlert.value = LockAlert.Explain
            return
        }
        scope.launch {
            container.setLockEnabled(true)
        }
    } else {
        // When lockConfirm is null the call is skipped and the lock stays enabled. A dialog answer
        // other than confirmed also leaves it on.
        container.lockConfirm?.invoke(R.string.lock_prompt_disable) { confirmed ->
            if (confirmed) {
                container.scope.launch {
                    container.setLockEnabled(false)
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.LockDelayMenuItems(
    scope: CoroutineScope,
    container: AppContainer,
    lockDelay: State<LockDelay>,
    menuOpen: MutableState<Boolean>
) {
    for (delay in LockDelay.entries) {
        // The lambda is keyed on scope, container and delay so its identity stays stable across
        // recompositions. menuOpen is not a key because the same state object is read and written
        // when the item is clicked.
        val onClick = remember(scope, container, delay) {
            {
                // The menu closes right away without waiting for setLockDelay to finish.
                menuOpen.value = false
                scope.launch {
                    container.setLockDelay(delay)
                }
                // scope.launch returns a Job, so the trailing Unit gives the lambda the () -> Unit
                // type instead of () -> Job.
                Unit
            }
        }
        FalconMenuItem(
            stringResource(delay.titleRes),
            null,
            onClick,
            selected = delay == lockDelay.value
        )
    }
}

private fun onReadReceiptsChanged(
    container: AppContainer,
    user: User,
    scope: CoroutineScope,
    context: Context,
    enabled: Boolean
) {
    // The in-memory user is updated before the save runs, so the toggle shows the new value at
    // once. saveSetting gets the user from before the change.
    container.updateMe(user.copy(readReceipts = enabled))
    saveSetting(scope, container, context, user) {
        container.setReadReceipts(enabled)
    }
}

private fun onTypingIndicatorChanged(
    container: AppContainer,
    user: User,
    scope: CoroutineScope,
    context: Context,
    enabled: Boolean
) {
    // This follows the same order as read receipts: the local update comes first, then saveSetting
    // with the user from before the change.
    container.updateMe(user.copy(typingIndicator = enabled))
    saveSetting(scope, container, context, user) {
        container.setTypingIndicator(enabled)
    }
}

@Composable
private fun ColumnScope.AppearanceRows(
    context: TabContext,
    onFolders: () -> Unit,
    chatBackground: State<ChatBackground>,
    selectedLanguage: MutableState<Language>
) {
    // Each row's navigation lambda is keyed on the TabContext, so a new context produces a new
    // lambda pushing to that context.
    SettingsRow(
        stringResource(R.string.settings_notifications),
        Icons.Outlined.NotificationsActive,
        SettingsTint.appearance,
        Modifier.testTag("settings.notifications"),
        remember(context) { { context.push("notifications") } }
    )
    SettingsRow(
        stringResource(R.string.settings_appearance),
        Icons.Outlined.Brush,
        SettingsTint.appearance,
        Modifier.testTag("settings.appearance"),
        remember(context) { { context.push("appearance") } },
        value = stringResource(chatBackground.value.titleRes)
    )
    SettingsRow(
        stringResource(R.string.stickers_settings_title),
        Icons.Outlined.EmojiEmotions,
        SettingsTint.appearance,
        Modifier.testTag("settings.stickers"),
        remember(context) { { context.push("stickers-settings") } }
    )
    SettingsRow(
        stringResource(R.string.settings_language),
        Icons.Outlined.Language,
        SettingsTint.appearance,
        Modifier.testTag("settings.language"),
        remember(context) { { context.push("language") } },
        value = stringResource(selectedLanguage.value.titleRes)
    )
    // This is the only row here that calls the caller's callback instead of pushing a route. As
    // the last row, it has no divider.
    SettingsRow(
        stringResource(R.string.settings_folders),
        Icons.Outlined.Folder,
        SettingsTint.appearance,
        Modifier.testTag("settings.folders"),
        onFolders,
        showDivider = false,
        trailing = RowTrailing.None
    )
}

@Composable
private fun ColumnScope.CallRows(
    context: TabContext,
    callQuality: State<CallQualityState>
) {
    SettingsRow(
        stringResource(R.string.callquality_settings_row),
        Icons.Outlined.Videocam,
        SettingsTint.appearance,
        Modifier.testTag("settings.callQuality"),
        remember(context) { { context.push("call-quality") } },
        value = stringResource(callQuality.value.myCamera.titleRes)
    )
    SettingsRow(
        stringResource(R.string.callconn_row),
        Icons.Outlined.SwapCalls,
        SettingsTint.privacy,
        Modifier.testTag("settings.callConnection"),
        remember(context) { { context.push("call-connection") } },
        value = callConnectionValue(),
        showDivider = false
    )
}

@Composable
private fun ColumnScope.DataRows(
    settings: EnergySettings,
    context: TabContext,
    androidContext: Context,
    storageSize: MutableLongState
) {
    // The value is shown only while saving is active; otherwise it is null.
    SettingsRow(
        stringResource(R.string.energy_title),
        Icons.Outlined.BatteryStd,
        SettingsTint.data,
        Modifier.testTag("settings.energy"),
        remember(context) { { context.push("energy") } },
        value = if (settings.savingActive) stringResource(R.string.energy_row_value_on) else null
    )
    SettingsRow(
        stringResource(R.string.settings_storage),
        Icons.Outlined.Storage,
        SettingsTint.data,
        Modifier.testTag("settings.storage"),
        remember(context) { { context.push("storage") } },
        value = formatSize(androidContext, storageSize.longValue),
        showDivider = false
    )
}

private fun onLogOutClick(
    haptics: HapticFeedback,
    scope: CoroutineScope,
    context: TabContext,
    androidContext: Context,
    container: AppContainer,
    loggingOut: MutableState<Boolean>
) {
    FalconHaptics.tap(haptics)
    scope.launch {
        // The flag is set inside the coroutine, and context.reset runs only after logOut returns.
        loggingOut.value = true
        container.logOut(androidContext)
        context.reset()
    }
}
