package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.FrontHand
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.security.LockDelay
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.TabContext
import org.lorvavex.app.ui.common.settingsSwitch

// This part of the settings screen holds the group of rows for two-factor, passwords,
// privacy, app lock and the story and push visibility switches. It uses these members,
// declared with the rest of the screen:
//   private fun isDelayMenuOpen(state: MutableState<Boolean>): Boolean
//   private fun setDelayMenuOpen(state: MutableState<Boolean>, open: Boolean)
//   private fun isAppLockOn(state: MutableState<Boolean>): Boolean
//   private fun setLockAlert(state: MutableState<LockAlert>, alert: LockAlert)
//   private fun isAppLockRequested(state: State<Boolean>): Boolean
//   private fun currentLockDelay(state: State<LockDelay>): LockDelay
//   private fun onAppLockChanged(scope: CoroutineScope, container: AppContainer, state: MutableState<Boolean>, alertState: MutableState<LockAlert>, pending: MutableState<Boolean>, enabled: Boolean)
//   @Composable private fun menuContent(scope: CoroutineScope, container: AppContainer, delayState: State<LockDelay>, menuState: MutableState<Boolean>, column: ColumnScope)
//   private fun onHideStoryViewsChanged(container: AppContainer, user: User, scope: CoroutineScope, context: Context, checked: Boolean)
//   private fun onHidePushTextChanged(container: AppContainer, user: User, scope: CoroutineScope, context: Context, checked: Boolean)
//   private fun openPhoneSecuritySettings(context: Context)
//   @Composable private fun LockDelayRow(delay: LockDelay, onClick: () -> Unit)
@Composable
private fun SettingsGroups(
    colors: FalconColors,
    user: User?,
    hasPassword: Boolean,
    tabContext: TabContext,
    onTwoFactor: () -> Unit,
    onChangePassword: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    appLockOn: MutableState<Boolean>,
    appLockRequested: State<Boolean>,
    pendingAppLock: MutableState<Boolean>,
    lockAlert: MutableState<LockAlert>,
    lockDelayState: State<LockDelay>,
    delayMenuOpen: MutableState<Boolean>,
    container: AppContainer,
) {
    SettingsGroup {
        // Privacy
        SettingsRow(stringResource(R.string.settings_two_factor), Icons.Outlined.Shield,
            SettingsTint.privacy, Modifier.testTag("settings.twoFactor"),
            onClick = onTwoFactor, trailing = RowTrailing.None)
        // The title changes with hasPassword, but the tap always goes to onChangePassword.
        SettingsRow(
            stringResource(
                if (hasPassword) R.string.password_set_title else R.string.settings_change_password,
            ),
            Icons.Outlined.Key, SettingsTint.privacy,
            Modifier.testTag("settings.changePassword"), onClick = onChangePassword,
            trailing = RowTrailing.None,
        )
        // Devices, privacy and blocked open by pushing their route names onto the tab's stack.
        SettingsRow(stringResource(R.string.settings_devices), Icons.Outlined.Devices,
            SettingsTint.privacy, Modifier.testTag("settings.devices"),
            onClick = { tabContext.push("devices") })
        SettingsRow(stringResource(R.string.settings_privacy), Icons.Outlined.FrontHand,
            SettingsTint.privacy, Modifier.testTag("settings.privacy"),
            onClick = { tabContext.push("privacy") })
        SettingsRow(stringResource(R.string.settings_blocked), Icons.Outlined.Block,
            SettingsTint.privacy, Modifier.testTag("settings.blocked"),
            onClick = { tabContext.push("blocked") })
        // Read once so the tint, tap handler, switch state, divider and lock rows below all agree
        // on whether app lock is available.
        val appLockEnabled = isAppLockOn(appLockOn)
        // When app lock is unavailable, tapping the row shows the Unavailable alert. When it is
        // available, the row has no tap action and only the switch reacts. The switch shows on
        // only when lock is both requested and available, and the divider appears only then, above
        // the lock rows.
        SettingsRow(stringResource(R.string.settings_app_lock),
            Icons.Outlined.Fingerprint,
            if (appLockEnabled) SettingsTint.privacy else colors.textTertiary,
            Modifier.testTag("settings.appLock"),
            onClick = if (appLockEnabled) null else ({ setLockAlert(lockAlert, LockAlert.Unavailable) }),
            trailing = settingsSwitch(
                checked = isAppLockRequested(appLockRequested) && appLockEnabled,
                onCheckedChange = { on ->
                    onAppLockChanged(
                        scope, container, appLockOn, lockAlert, pendingAppLock, on
                    )
                }),
            showDivider = isAppLockRequested(appLockRequested) && appLockEnabled)
        // The lock rows reveal/slide together via AnimatedVisibility while
        // app lock is requested and on.
        AnimatedVisibility(
            visible = isAppLockRequested(appLockRequested) && appLockEnabled,
            enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(250)),
            exit = shrinkVertically(animationSpec = tween(250)) + fadeOut(animationSpec = tween(250)),
        ) {
            // The phone-settings and delay rows share one Column, so they expand and collapse as a
            // single block over 250 ms.
            Column {
                // The click lambda is rebuilt only when the context changes.
                SettingsRow(stringResource(R.string.settings_lock_phone_settings),
                    Icons.Outlined.Key, SettingsTint.privacy,
                    Modifier.testTag("settings.lockPhone"),
                    onClick = remember(context) { { openPhoneSecuritySettings(context) } })
                // The Box anchors the delay menu to the delay row, so the menu opens at that row.
                Box {
                    // These remembered lambdas have no keys, so they keep the delayMenuOpen passed
                    // on first composition. The menu opens through the row and closes through
                    // onDismiss.
                    LockDelayRow(currentLockDelay(lockDelayState),
                        onClick = remember { { setDelayMenuOpen(delayMenuOpen, true) } })
                    FalconMenu(expanded = isDelayMenuOpen(delayMenuOpen),
                        onDismiss = remember {
                            { setDelayMenuOpen(delayMenuOpen, false) }
                        },
                        content = {
                            menuContent(
                                scope, container, lockDelayState, delayMenuOpen, this,
                            )
                        })
                }
            }
        }
        // This divider is drawn whether or not the lock rows are visible.
        SettingsDivider()
        // With no user, the row is dimmed and shows no switch, so the setting cannot be changed.
        SettingsRow(stringResource(R.string.settings_hide_story_views),
            Icons.Outlined.VisibilityOff,
            if (user != null) SettingsTint.privacy else colors.textTertiary,
            Modifier.testTag("settings.hideStoryViews"),
            trailing = if (user != null) {
                // A null value counts as not hidden.
                val hidden = user.hideStoryViews == true
                settingsSwitch(
                    checked = hidden,
                    onCheckedChange = { on ->
                        onHideStoryViewsChanged(container, user, scope, context, on)
                    },
                )
            } else RowTrailing.None)
        SettingsRow(stringResource(R.string.settings_hide_push_text),
            Icons.Outlined.NotificationsOff,
            if (user != null) SettingsTint.privacy else colors.textTertiary,
            Modifier.testTag("settings.hidePushText"),
            trailing = if (user != null) {
                // As with story views, a null hidePushText shows the switch off.
                settingsSwitch(
                    checked = user.hidePushText == true,
                    onCheckedChange = { on ->
                        onHidePushTextChanged(container, user, scope, context, on)
                    },
                )
            } else RowTrailing.None,
            showDivider = false)
    }
}
