package org.lorvavex.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PhonelinkErase
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.TabContext
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.qr.ScannedLink

@Suppress("LongMethod")
@Composable
private fun ColumnScope.settingsGroupContent(
    loading: String?,
    colors: FalconColors,
    onDeleteRequest: () -> Unit,
    state: MutableState<Confirm?>
) {
    // While an operation is pending the "log out everywhere" row is greyed out and not clickable
    SettingsRow(
        stringResource(R.string.settings_logout_everywhere),
        Icons.Outlined.PhonelinkErase,
        tint = if (loading == null) {
            SettingsTint.danger
        } else {
            colors.textTertiary
        },
        modifier = Modifier.testTag("settings.logoutEverywhere"),
        onClick = if (loading == null) {
            remember { { state.value = Confirm.Everywhere } }
        } else {
            null
        },
        clickable = (loading == null),
        trailing = RowTrailing.None
    )
    val s2 = stringResource(R.string.settings_logout)
    SettingsRow(
        s2,
        Icons.AutoMirrored.Outlined.Logout,
        tint = SettingsTint.danger,
        modifier = Modifier.testTag("settings.logout"),
        onClick = remember { { state.value = Confirm.SignOut } },
        clickable = true,
        trailing = RowTrailing.None
    )
    SettingsRow(
        stringResource(R.string.settings_delete_account),
        Icons.Outlined.Delete,
        tint = SettingsTint.danger,
        modifier = Modifier.testTag("settings.deleteAccount"),
        onClick = onDeleteRequest,
        clickable = true,
        showChevron = false,
        trailing = RowTrailing.None
    )
}

/**
 * The dialog is cleared before the callback runs, so a callback that opens another confirmation
 * keeps its new value instead of having it wiped.
 */
private fun dismissAndInvoke(function: () -> Unit, state: MutableState<Confirm?>) {
    state.value = null
    function.invoke()
}

private fun confirmLogoutEverywhere(
    coroutineScope: CoroutineScope,
    confirm: MutableState<Confirm?>,
    container: AppContainer,
    haptics: HapticFeedback,
    apiBase: String?,
    userId: String?,
    isBurning: MutableState<Boolean>,
    token: String?,
    sessionId: String?
) {
    // The confirmation closes at once, while sign-out continues in the coroutine and reports
    // progress through isBurning.
    confirm.value = null
    coroutineScope.launch {
        signOut(container, haptics, apiBase, userId, isBurning, token, sessionId)
    }
}

private fun openSecuritySettingsAndDismiss(context: Context, state: MutableState<LockAlert?>) {
    state.value = null
    openPhoneSecuritySettings(context)
}

private fun explainLockAndEnable(
    context: Context,
    coroutineScope: CoroutineScope,
    state: MutableState<LockAlert?>,
    lockEnabled: MutableState<Boolean>,
    container: AppContainer
) {
    state.value = null
    // The explanation is recorded as shown before the lock is enabled, so it is not offered again.
    SettingsFlags.markLockExplained(context)
    // The switch turns on right away, before enableAppLock finishes in the background.
    lockEnabled.value = true
    coroutineScope.launch {
        enableAppLock(container)
    }
}

private fun handleScannedLink(
    coroutineScope: CoroutineScope,
    scanOpen: MutableState<Boolean>,
    context: Context,
    openedChat: (String) -> Unit,
    container: AppContainer,
    tabContext: TabContext,
    failure: MutableState<String?>,
    link: ScannedLink
) {
    // The scanner closes first, so the link opens on top of the settings screen and not the
    // camera.
    scanOpen.value = false
    coroutineScope.launch {
        openScannedLink(link, context, openedChat, container, tabContext, failure)
    }
}

private fun approveQrLogin(
    coroutineScope: CoroutineScope,
    pending: MutableState<QrLoginRequest?>,
    container: AppContainer,
    request: QrLoginRequest,
    haptics: HapticFeedback,
    context: Context,
    seconds: Int?
) {
    // The prompt is cleared before the request, so it does not reappear on failure. An expired or
    // rejected request is shown as a notice instead.
    pending.value = null
    coroutineScope.launch {
        runCatching { container.api.qrApprove(request.id, seconds) }
            .onSuccess {
                FalconHaptics.success(haptics)
                Notices.show(context.getString(R.string.qr_login_done))
            }
            .onFailure { e ->
                FalconHaptics.warning(haptics)
                // The expired-login text is the fallback message when the error has no explanation
                // of its own.
                Notices.show(explain(e, context.getString(R.string.qr_login_expired)))
            }
    }
}

private fun shareLink(context: Context, me: User?, link: String) {
    val sendIntent = Intent("android.intent.action.SEND")
    sendIntent.setType("text/plain")
    val displayName = me?.displayName
    // Prefer a non-blank display name, otherwise fall back to the username
    val subject = displayName?.takeIf { it.isNotBlank() } ?: me?.username
    sendIntent.putExtra("android.intent.extra.SUBJECT", subject)
    sendIntent.putExtra(
        "android.intent.extra.TEXT",
        context.getString(R.string.settings_share_message) + "\n" + link
    )
    context.startActivity(Intent.createChooser(sendIntent, null))
}

private fun openPhoneSecuritySettings(context: Context) {
    val primary = Intent("android.settings.SECURITY_SETTINGS")
    val fallback = Intent("android.settings.SETTINGS")
    // Some devices have no dedicated security settings screen, so the general settings screen is
    // used when nothing resolves the security action.
    val intent = if (primary.resolveActivity(context.getPackageManager()) == null) fallback else primary
    // If launching fails, the failure is dropped and the user gets no notice.
    runCatching { context.startActivity(intent) }
}

@Composable
private fun privacyFooter(context: Context, lockAvailable: Boolean): String {
    val methodName = stringResource(lockMethodRes(context))
    val s = if (lockAvailable) {
        stringResource(R.string.settings_privacy_footer_lock, methodName)
    } else {
        stringResource(R.string.settings_privacy_footer_no_lock)
    }
    val sb = StringBuilder().append(s)
    val pushFooter = stringResource(R.string.settings_push_footer)
    // A blank line separates the lock text from the push notice.
    val result = sb.append("\n\n")
        .append(pushFooter)
        .toString()
    return result
}

/**
 * Fingerprint is checked before face, so a device with both features is labelled biometric. When a
 * biometric check passes but neither feature is reported, the label falls back to passcode.
 */
private fun lockMethodRes(context: Context): Int {
    // 255 = BIOMETRIC_WEAK, 0 = BIOMETRIC_SUCCESS
    val can = BiometricManager.from(context).canAuthenticate(255) == 0
    if (!can) return R.string.lock_method_passcode
    val pm = context.getPackageManager()
    return if (pm.hasSystemFeature("android.hardware.fingerprint")) {
        R.string.lock_method_biometric
    } else if (pm.hasSystemFeature("android.hardware.biometrics.face")) {
        R.string.lock_method_face
    } else {
        R.string.lock_method_passcode
    }
}
