package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.User
import org.lorvavex.app.push.Notifications
import org.lorvavex.app.ui.common.TabContext

@Composable
private fun LazyItemScope.PhoneMissingItem(
    user: User?,
    columnScope: ColumnScope,
    state: MutableState<Boolean>,
    context: TabContext,
    appContext: Context,
) {
    // Shown while the user has no phone number and hasn't dismissed the reminder.
    val showPhoneReminder: Boolean
    if (user != null) {
        val phone: CharSequence? = user.phone
        // A blank phone counts as missing, and a true state means the reminder was dismissed,
        // which hides it even without a phone.
        showPhoneReminder = (phone == null || phone.isBlank()) && !state.value
    } else {
        // With no user loaded the reminder stays hidden, so it cannot flash in before the profile
        // arrives.
        showPhoneReminder = false
    }
    // Expanding and fading together over 250 ms slides the card in and out instead of making the
    // list below jump.
    columnScope.AnimatedVisibility(
        visible = showPhoneReminder,
        enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(250)),
        exit = shrinkVertically(animationSpec = tween(250)) + fadeOut(animationSpec = tween(250)),
    ) {
        Box(modifier = Modifier.padding(bottom = 12.dp), contentAlignment = Alignment.TopStart) {
            val error = Icons.Filled.Error
            val title = stringResource(R.string.settings_phone_missing_title)
            val text = stringResource(R.string.settings_phone_missing_text)
            val actionLabel = stringResource(R.string.settings_phone_missing_add)
            val onAction: () -> Unit = { context.push.invoke("phone") }
            val addPhoneModifier = Modifier.testTag("settings.addPhone")
            val dismissLabel = stringResource(R.string.action_not_now)
            // Dismissal is saved through SettingsFlags and also set in state, so the card animates
            // away at once without waiting for the saved flag to be read back.
            val onDismiss: () -> Unit = {
                SettingsFlags.hidePhoneReminder(appContext)
                state.value = true
            }
            ReminderCard(
                error,
                title,
                text,
                actionLabel,
                onAction,
                addPhoneModifier,
                dismissLabel = dismissLabel,
                onDismiss = onDismiss,
            )
        }
    }
}

@Composable
private fun LazyItemScope.NotificationsOffItem(
    columnScope: ColumnScope,
    state: MutableState<Boolean>,
    appContext: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // This card is shown only while state is false.
    columnScope.AnimatedVisibility(
        visible = !state.value,
        enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(250)),
        exit = shrinkVertically(animationSpec = tween(250)) + fadeOut(animationSpec = tween(250)),
    ) {
        Box(modifier = Modifier.padding(bottom = 12.dp), contentAlignment = Alignment.TopStart) {
            val notificationsOff = Icons.Filled.NotificationsOff
            val title = stringResource(R.string.notifications_off_title)
            val text = stringResource(R.string.notifications_off_text)
            val actionLabel = stringResource(R.string.action_turn_on)
            // The permission dialog is launched only when the permission is needed and may still
            // be asked for; in every other case the system settings screen is opened instead.
            val onAction: () -> Unit = {
                if (Notifications.needsPermission(appContext) && Notifications.canAskAgain(appContext)) {
                    // The request is recorded before the dialog is launched.
                    Notifications.markRequested(appContext)
                    launcher.launch("android.permission.POST_NOTIFICATIONS")
                } else {
                    Notifications.openSystemSettings(appContext)
                }
            }
            ReminderCard(notificationsOff, title, text, actionLabel, onAction)
        }
    }
}

@Composable
private fun LazyItemScope.EditProfileItem(user: User?, context: TabContext) {
    val onEdit: () -> Unit = { context.push.invoke("edit-profile") }
    ProfileHeader(user, onEdit)
}
