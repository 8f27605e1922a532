/*
 * Builds the parts of a settings screen: reminder cards for a missing phone number and for
 * disabled notifications, a profile header, grouped navigation rows, a lock-delay menu, and the
 * handlers for saving a setting, toggling the lock and logging out. Most rows and cards navigate
 * by passing a route string to the TabContext's push. The folders row instead calls a callback
 * supplied by the caller. Reminder visibility comes from MutableState flags owned by the caller;
 * only the phone card's dismiss action writes to its flag. Settings and lock writes run in
 * coroutines launched on a CoroutineScope the caller supplies, except disabling the lock, which
 * launches on container.scope once the user confirms.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain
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
import org.lorvavex.app.push.Notifications
import org.lorvavex.app.ui.common.TabContext
import androidx.compose.material.icons.outlined.BatteryStd
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.SwapCalls
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.data.formatSize
import org.lorvavex.app.design.CallQualityState
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.EnergySettings
import org.lorvavex.app.design.Language
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.security.LockDelay
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsRow
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.pressAlpha

// Sends a settings change, keeps the new user on success, and restores the previous user with a notice on failure.
internal fun saveSetting(
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
    user: User,
    request: suspend () -> User,
) {
    // saveSetting returns at once and the outcome is applied whenever the coroutine finishes; if
    // the scope is cancelled first, neither updateMe call runs.
    scope.launch {
        // Any exception from request other than cancellation, not just network errors, goes to the failure branch.
        runCatching { request() }
            .onSuccess(container::updateMe)
            .onFailure {
                // runCatching also catches CancellationException, so rethrowing it keeps
                // cancellation propagating instead of treating it as a failed save that restores
                // the user and shows a notice.
                if (it is CancellationException) throw it
                // Puts back the exact User passed in as `user`, whatever the container holds at
                // that moment.
                container.updateMe(user)
                // The notice text comes from explain on the caught throwable, given the localized
                // check-connection message as its argument.
                Notices.show(it.explain(context.getString(R.string.common_failed_check_connection)))
            }
    }
}

@Composable
internal fun LazyItemScope.PhoneMissingItem(
    user: User?,
    columnScope: ColumnScope,
    state: MutableState<Boolean>,
    context: TabContext,
    appContext: Context,
) {
    // Shown while the user has no phone number and hasn't dismissed the reminder.
    val showPhoneReminder: Boolean
    // A null user yields no reminder. Otherwise a null or blank phone counts as missing: phone "
    // " with state false shows the card, and any phone with state true hides it.
    if (user != null) {
        val phone: CharSequence? = user.phone
        showPhoneReminder = (phone == null || phone.isBlank()) && !state.value
    } else {
        showPhoneReminder = false
    }
    // Called on the passed ColumnScope to get the column variant of AnimatedVisibility; the card
    // expands and fades in, then shrinks and fades out, over 250 ms each way.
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
            // Opens the "phone" route to add a number; this does not touch the dismiss flag.
            val onAction: () -> Unit = { context.push.invoke("phone") }
            val addPhoneModifier = Modifier.testTag("settings.addPhone")
            val dismissLabel = stringResource(R.string.action_not_now)
            // The reminder is stored through SettingsFlags first, and the state is then set to
            // true so the card hides in this composition without rereading the stored flag.
            val onDismiss: () -> Unit = {
                SettingsFlags.hidePhoneReminder(appContext)
                state.value = true
            }
            // This card passes a secondary "not now" button; the notifications card passes none.
            ReminderCard(
                error,
                title,
                text,
                actionLabel,
                onAction,
                addPhoneModifier,
                secondaryLabel = dismissLabel,
                onSecondary = onDismiss,
            )
        }
    }
}

@Composable
internal fun LazyItemScope.NotificationsOffItem(
    columnScope: ColumnScope,
    state: MutableState<Boolean>,
    appContext: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // The card shows while state is false; this function only reads the state and never changes
    // it.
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
            val onAction: () -> Unit = {
                if (Notifications.needsPermission(appContext) && Notifications.canAskAgain(appContext)) {
                    // The request is recorded before the launcher starts, so the next canAskAgain
                    // check already reflects it; handling the launcher's Boolean result belongs to
                    // whoever created the launcher.
                    Notifications.markRequested(appContext)
                    // POST_NOTIFICATIONS is the Android runtime permission for posting
                    // notifications.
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
internal fun LazyItemScope.EditProfileItem(user: User?, context: TabContext) {
    // The header tap opens the "edit-profile" route; ProfileHeader takes care of the null-user
    // case.
    val onEdit: () -> Unit = { context.push.invoke("edit-profile") }
    ProfileHeader(user, onEdit)
}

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
    // This check comes first, so neither enabling nor disabling goes ahead while the lock is
    // unavailable; the alert state is left for the caller to show.
    if (!lockAvailable.value) {
        lockAlert.value = LockAlert.Unavailable
        return
    }
    if (enabled) {
        // Enabling stops at the Explain alert until lockExplained is true; this function never
        // sets that flag, so the toggle must be sent again after it changes.
        if (!lockExplained.value) {
            lockAlert.value = LockAlert.Explain
            return
        }
        // Enabling launches on the caller's scope, while disabling below launches on
        // container.scope.
        scope.launch {
            container.lock.setEnabled(true)
        }
    } else {
        // If lockConfirm is null, the safe call skips the whole branch and the lock stays enabled;
        // a false result from the dialog also changes nothing.
        container.lockConfirm?.invoke(R.string.lock_prompt_disable) { confirmed ->
            if (confirmed) {
                container.scope.launch {
                    container.lock.setEnabled(false)
                }
            }
        }
    }
}

@Composable
internal fun ColumnScope.LockDelayMenuItems(
    scope: CoroutineScope,
    container: AppContainer,
    lockDelay: State<LockDelay>,
    menuOpen: MutableState<Boolean>
) {
    // Adds one menu item per LockDelay entry, in declaration order; the item whose delay equals
    // lockDelay.value is checked.
    for (delay in LockDelay.entries) {
        // The click lambda is remembered per scope, container and delay; menuOpen is not a key, so
        // the lambda keeps the state object captured on first composition.
        val onClick = remember(scope, container, delay) {
            {
                // The menu is closed right away, before the delay change is stored, so it closes
                // even while setDelay is still running.
                menuOpen.value = false
                scope.launch {
                    container.lock.setDelay(delay)
                }
                // Without this, the lambda's last expression would be the Job returned by launch;
                // the explicit Unit makes it a () -> Unit.
                Unit
            }
        }
        FalconMenuItem(
            stringResource(delay.titleRes),
            null,
            onClick,
            checked = delay == lockDelay.value
        )
    }
}

@Composable
internal fun ColumnScope.AppearanceRows(
    context: TabContext,
    onFolders: () -> Unit,
    chatBackground: State<ChatBackground>,
    selectedLanguage: MutableState<Language>
) {
    // Each click lambda is remembered with context as its key, so a new lambda is built only when
    // the TabContext changes.
    SettingsRow(
        stringResource(R.string.settings_notifications),
        Icons.Outlined.NotificationsActive,
        SettingsTint.appearance,
        Modifier.testTag("settings.notifications"),
        remember(context) { { context.push("notifications") } }
    )
    // The trailing value shows the title of the current chat background, and it updates whenever
    // that State changes.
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
    // The last row in the group: it calls the caller's onFolders instead of pushing a route, and
    // draws no divider and no trailing element.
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
internal fun ColumnScope.CallRows(
    context: TabContext,
    callQuality: State<CallQualityState>
) {
    // The value shows the title of the user's own camera quality (myCamera) from the current
    // call-quality state.
    SettingsRow(
        stringResource(R.string.callquality_settings_row),
        Icons.Outlined.Videocam,
        SettingsTint.appearance,
        Modifier.testTag("settings.callQuality"),
        remember(context) { { context.push("call-quality") } },
        value = stringResource(callQuality.value.myCamera.titleRes)
    )
    // Uses the privacy tint, unlike the other rows in this group.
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
internal fun ColumnScope.DataRows(
    settings: EnergySettings,
    context: TabContext,
    androidContext: Context,
    storageSize: MutableLongState
) {
    // The value is null unless energy saving is active, in which case it is the localized "on"
    // text.
    SettingsRow(
        stringResource(R.string.energy_title),
        Icons.Outlined.BatteryStd,
        SettingsTint.data,
        Modifier.testTag("settings.energy"),
        remember(context) { { context.push("energy") } },
        value = if (settings.savingActive) stringResource(R.string.energy_row_value_on) else null
    )
    // Reading longValue here makes the row recompose, showing the newly formatted size each time
    // the storage size state changes.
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
    // The haptic tap runs at once, on the click itself, before the coroutine is launched.
    FalconHaptics.tap(haptics)
    scope.launch {
        // The flag is set inside the coroutine, before signing out.
        loggingOut.value = true
        container.signOut()
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Profile header — avatar + name + username/phone + bio
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun ProfileHeader(user: User?, onClick: () -> Unit) {
    // The interaction source is shared between clickable and pressAlpha, so a press dims the
    // header because indication is null.
    val c = Falcon.colors
    val interaction = remember { MutableInteractionSource() }
    // With no user yet, placeholder blocks are drawn at the real layout's sizes (a 92 dp circle,
    // then two bars). The placeholder has no click handler, and the function returns early.
    if (user == null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(92.dp).clip(CircleShape).background(c.surfaceTertiary))
            Box(
                Modifier.size(width = 140.dp, height = 22.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(c.surfaceTertiary),
            )
            Box(
                Modifier.size(width = 180.dp, height = 14.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(c.surfaceTertiary),
            )
        }
        return
    }

    // As in the reminder check, a blank phone counts as absent; only a non-blank number is passed
    // to prettyPhone.
    val phone = user.phone?.takeIf { it.isNotBlank() }?.let { prettyPhone(it) }
    // This becomes the merged accessibility description for the whole header, e.g. display name
    // "Kit" and username "kit" give "Kit, @kit"; the phone and bio are not part of it.
    val header = "${user.displayName}, @${user.username}"

    // Limits text scaling inside the header to 1.65×.
    CapFontScale(1.65f) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                )
                .pressAlpha(interaction)
                .testTag("settings.header")
                .semantics(mergeDescendants = true) { contentDescription = header }
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(
                id = user.id,
                name = user.displayName,
                path = user.avatar,
                size = 92.dp,
            )
            Text(
                user.displayName,
                color = c.textPrimary,
                style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // With username "kit" and no phone, the result is "@kit"; with a phone, " · " and
                // the formatted number follow.
                val sub = buildString {
                    append("@"); append(user.username)
                    // also runs after the separator is appended, so the phone always comes after "
                    // · ".
                    if (phone != null) append(" · ").also { append(phone) }
                }
                Text(
                    sub,
                    color = c.textTertiary,
                    style = TextStyle(fontSize = 14.sp, lineHeight = 18.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The bio appears only when it is non-blank, centred and cut to three lines with an
            // ellipsis.
            user.bio?.takeIf { it.isNotBlank() }?.let { bio ->
                Text(
                    bio, color = c.textSecondary,
                    style = TextStyle(fontSize = 14.sp, lineHeight = 19.sp),
                    textAlign = TextAlign.Center, maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
