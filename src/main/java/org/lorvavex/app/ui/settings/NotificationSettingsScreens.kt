/*
 * Builds two Compose screens for notification settings: an overview listing every message kind
 * with in-app, badge and reset options, and a detail screen for a single kind. Both collect the
 * shared settings store's state, call load once on entry, and write changes through small helpers
 * that launch a coroutine, apply a copy-transform and, when the store's update returns false, play
 * a warning haptic and show a connection notice. System-side facts (notifications enabled, Do Not
 * Disturb, per-channel blocked or sound-changed flags) live in local state and are re-read on
 * every resume, since they can change outside the app.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DoNotDisturbOn
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Numbers
import androidx.compose.material.icons.outlined.Subject
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Vibration
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.push.ChannelState
import org.lorvavex.app.push.NotificationChannels
import org.lorvavex.app.push.NotificationSounds
import org.lorvavex.app.push.Notifications
import org.lorvavex.app.push.doNotDisturbOn
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.settingsSwitch
import org.lorvavex.app.ui.common.LocalTabContext

/**
 * شاشة إعدادات الإشعارات الرئيسية: أنواع الرسائل، والتنبيه داخل التطبيق، والشارة، وإعادة الضبط.
 */
@Composable
fun NotificationSettingsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ui = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptics()
    val tabNav = LocalTabContext.current
    val store = container.notificationSettings
    // Every row below reads this snapshot, so a successful store update shows up through
    // recomposition rather than through any local copy of the values.
    val settings by store.state.collectAsState()
    var showResetConfirm by remember { mutableStateOf(false) }
    // These three values are seeded once at first composition with no remember key; after that
    // only the resume effect below refreshes them.
    var systemEnabled by remember { mutableStateOf(Notifications.enabled(context)) }
    var dndOn by remember { mutableStateOf(doNotDisturbOn(context)) }
    // Channel states depend on the settings because each channel id is built from a kind and its
    // chosen sound.
    var channels by remember { mutableStateOf(channelStates(context, settings)) }

    // نُعيد قراءة حالة النظام والقنوات عند كل استئناف للشاشة، كالعودة من إعدادات النظام.
    LifecycleResumeEffect(settings) {
        systemEnabled = Notifications.enabled(context)
        dndOn = doNotDisturbOn(context)
        channels = channelStates(context, settings)
        onPauseOrDispose { }
    }

    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { store.load() }

    Column(
        modifier = modifier.fillMaxSize().background(ui.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsTopBar(stringResource(R.string.notif_title), onBack = onBack)
        LazyColumn(contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp)) {
            // The warning cards appear only while their condition holds; stable item keys let the
            // LazyColumn keep the other items' state when a card is added or removed.
            if (!systemEnabled) {
                item("systemOff") {
                    ReminderCard(
                        Icons.Outlined.Notifications,
                        stringResource(R.string.notifications_off_title),
                        stringResource(R.string.notifications_off_text),
                        stringResource(R.string.action_turn_on),
                        onPrimary = { Notifications.openSystemSettings(context) },
                        modifier = Modifier.testTag("notif.systemOff"),
                    )
                }
            }
            if (dndOn) {
                item("dnd") {
                    ReminderCard(
                        Icons.Outlined.DoNotDisturbOn,
                        stringResource(R.string.notif_dnd_title),
                        stringResource(R.string.notif_dnd_on),
                        stringResource(R.string.notif_system_row),
                        iconTint = ui.textSecondary,
                        onPrimary = { openQuietSettings(context) },
                        modifier = Modifier.testTag("notif.dnd"),
                    )
                }
            }

            item("messages") {
                SettingsGroup(
                    header = stringResource(R.string.notif_section_messages),
                    footer = stringResource(R.string.notif_messages_footer),
                ) {
                    // Dividers go under every row but the last: with three entries lastIndex is 2,
                    // so rows 0 and 1 get one and row 2 does not.
                    NotificationKindId.entries.forEachIndexed { i, id ->
                        SettingsRow(
                            title = stringResource(kindTitle(id)),
                            icon = kindIcon(id),
                            tint = SettingsTint.appearance,
                            onClick = { tabNav.push(SettingsRoutes.notifications(id.id)) },
                            value = stringResource(kindSummary(settings.of(id), channels[id])),
                            showDivider = i < NotificationKindId.entries.lastIndex,
                            modifier = Modifier.testTag("notif.kind.${id.id}"),
                        )
                    }
                }
            }

            item("inApp") {
                SettingsGroup(
                    header = stringResource(R.string.notif_inapp_section),
                    footer = stringResource(R.string.notif_inapp_footer),
                ) {
                    SettingsRow(
                        title = stringResource(R.string.notif_inapp_sound),
                        icon = Icons.Outlined.VolumeUp,
                        tint = SettingsTint.appearance,
                        modifier = Modifier.testTag("notif.inAppSound"),
                        trailing = settingsSwitch(settings.inAppSound) { value ->
                            saveSettings(scope, store, haptic, context) { it.copy(inAppSound = value) }
                        },
                    )
                    SettingsRow(
                        title = stringResource(R.string.notif_inapp_vibrate),
                        icon = Icons.Outlined.Vibration,
                        tint = SettingsTint.appearance,
                        modifier = Modifier.testTag("notif.inAppVibrate"),
                        trailing = settingsSwitch(settings.inAppVibrate) { value ->
                            saveSettings(scope, store, haptic, context) { it.copy(inAppVibrate = value) }
                        },
                    )
                    SettingsRow(
                        title = stringResource(R.string.notif_inapp_banner),
                        icon = Icons.Outlined.Notifications,
                        tint = SettingsTint.appearance,
                        showDivider = false,
                        modifier = Modifier.testTag("notif.inAppBanner"),
                        trailing = settingsSwitch(settings.inAppBanner) { value ->
                            saveSettings(scope, store, haptic, context) { it.copy(inAppBanner = value) }
                        },
                    )
                }
            }

            item("badge") {
                SettingsGroup(
                    header = stringResource(R.string.notif_section_badge),
                    footer = stringResource(R.string.notif_badge_footer),
                ) {
                    SettingsRow(
                        title = stringResource(R.string.notif_badge_muted),
                        icon = Icons.Outlined.Numbers,
                        tint = SettingsTint.appearance,
                        showDivider = false,
                        modifier = Modifier.testTag("notif.badgeMuted"),
                        trailing = settingsSwitch(settings.badgeMuted) { value ->
                            saveSettings(scope, store, haptic, context) { it.copy(badgeMuted = value) }
                        },
                    )
                }
            }

            item("reset") {
                SettingsGroup(footer = stringResource(R.string.notif_reset_footer)) {
                    // Tapping only opens the confirmation sheet; nothing is reset until the
                    // destructive action there is chosen.
                    SettingsRow(
                        title = stringResource(R.string.notif_reset),
                        icon = Icons.Outlined.NotificationsActive,
                        tint = SettingsTint.danger,
                        destructive = true,
                        showDivider = false,
                        onClick = { showResetConfirm = true },
                        modifier = Modifier.testTag("notif.reset"),
                        trailing = RowTrailing.None,
                    )
                }
            }
        }
    }

    // Drawn after the Column so the sheet sits over the list while showResetConfirm is true;
    // dismissing clears the flag.
    if (showResetConfirm) {
        val confirmLabel = stringResource(R.string.notif_reset_confirm)
        FalconConfirmSheet(
            onDismiss = { showResetConfirm = false },
            title = stringResource(R.string.notif_reset_q),
            actions = listOf(
                ConfirmAction(confirmLabel, destructive = true) {
                    // The sheet is closed before the reset starts. The reset runs in the
                    // composition's coroutine scope, so it is cancelled if this screen leaves
                    // composition first.
                    showResetConfirm = false
                    scope.launch { resetNotificationSettings(store, haptic, context, container) }
                },
            ),
        )
    }
}

/** إعدادات نوعٍ واحد من الإشعارات؛ تُعاد قراءة حالة قناته عند كل استئناف أو عند تغيّر معرّف القناة. */
@Composable
fun NotificationKindScreen(
    container: AppContainer,
    kindId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ui = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptics()
    val tabNav = LocalTabContext.current
    val store = container.notificationSettings
    val settings by store.state.collectAsState()
    // Remembered per kindId, so the route argument is parsed again only when it changes.
    val id = remember(kindId) { NotificationKindId.of(kindId) }
    val kind = settings.of(id)
    // Recomputed on every composition: choosing a different sound yields a different channel id,
    // and the effect below then reloads that channel's state.
    val channelId = NotificationChannels.id(id, kind.sound)
    // Seeded once; afterwards only the keyed resume effect updates it.
    var channelState by remember { mutableStateOf(NotificationChannels.state(context, channelId)) }

    // Keyed on channelId, so the state is re-read on every resume and also as soon as a sound
    // change moves the kind to another channel.
    LifecycleResumeEffect(channelId) {
        channelState = NotificationChannels.state(context, channelId)
        onPauseOrDispose { }
    }
    LaunchedEffect(Unit) { store.load() }

    Column(
        modifier = modifier.fillMaxSize().background(ui.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsTopBar(stringResource(kindTitle(id)), onBack = onBack)
        LazyColumn(contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp)) {
            // A blocked channel gets a card that opens the system page for that exact channel.
            if (channelState.blocked) {
                item("blocked") {
                    ReminderCard(
                        Icons.Outlined.Notifications,
                        stringResource(R.string.notif_kind_blocked_title),
                        stringResource(R.string.notif_kind_blocked),
                        stringResource(R.string.notif_system_row),
                        onPrimary = { NotificationChannels.openSystemSettings(context, channelId) },
                        modifier = Modifier.testTag("notif.blocked"),
                    )
                }
            }

            item("switches") {
                SettingsGroup(footer = stringResource(R.string.notif_kind_footer)) {
                    SettingsRow(
                        title = stringResource(R.string.notif_show),
                        icon = Icons.Outlined.Notifications,
                        tint = SettingsTint.appearance,
                        modifier = Modifier.testTag("notif.show"),
                        trailing = settingsSwitch(kind.show) { value ->
                            saveKind(scope, store, haptic, context, id) { it.copy(show = value) }
                        },
                    )
                    // While show is off, preview and sound are dimmed and lose their switch and
                    // click; their stored values are not changed, so they come back when show is
                    // turned on.
                    SettingsRow(
                        title = stringResource(R.string.notif_preview),
                        icon = Icons.Outlined.Subject,
                        tint = if (kind.show) SettingsTint.appearance else ui.textTertiary,
                        modifier = Modifier.testTag("notif.preview"),
                        trailing = if (kind.show) settingsSwitch(kind.preview) { value ->
                            saveKind(scope, store, haptic, context, id) { it.copy(preview = value) }
                        } else RowTrailing.None,
                    )
                    SettingsRow(
                        title = stringResource(R.string.notif_sound),
                        icon = Icons.Outlined.VolumeUp,
                        tint = if (kind.show) SettingsTint.appearance else ui.textTertiary,
                        showDivider = false,
                        onClick = if (kind.show) {
                            { tabNav.push(SettingsRoutes.notificationSound(id.id)) }
                        } else null,
                        value = if (kind.show) stringResource(soundSummary(kind, channelState)) else null,
                        trailing = if (kind.show) RowTrailing.Chevron else RowTrailing.None,
                        modifier = Modifier.testTag("notif.sound"),
                    )
                }
            }

            item("system") {
                SettingsGroup(footer = stringResource(R.string.notif_system_footer)) {
                    SettingsRow(
                        title = stringResource(R.string.notif_system_row),
                        icon = Icons.Outlined.Tune,
                        tint = SettingsTint.appearance,
                        showDivider = false,
                        onClick = { NotificationChannels.openSystemSettings(context, channelId) },
                        modifier = Modifier.testTag("notif.system"),
                    )
                }
            }
        }
    }
}

private fun saveSettings(
    scope: CoroutineScope,
    store: NotificationSettingsStore,
    haptic: HapticFeedback,
    context: Context,
    change: (NotificationSettings) -> NotificationSettings,
) {
    // store.update reports success as a Boolean; on false the user gets a warning haptic and a
    // notice. Nothing is retried, and the switches keep showing whatever the store's state holds.
    scope.launch {
        if (!store.update(change)) {
            FalconHaptics.warning(haptic)
            Notices.show(context.getString(R.string.common_failed_check_connection))
        }
    }
}

private fun saveKind(
    scope: CoroutineScope,
    store: NotificationSettingsStore,
    haptic: HapticFeedback,
    context: Context,
    id: NotificationKindId,
    change: (NotificationKind) -> NotificationKind,
) {
    scope.launch {
        // The kind is read from the settings passed into update, not from the kind captured at
        // composition, so the change is applied to the value the store is updating.
        val ok = store.update { settings -> settings.with(id, change(settings.of(id))) }
        if (!ok) {
            FalconHaptics.warning(haptic)
            Notices.show(context.getString(R.string.common_failed_check_connection))
        }
    }
}

/**
 * Checks run in priority order: a hidden kind reads Off even if its channel is blocked; a shown
 * kind with a blocked channel reads blocked even if its sound also changed; only otherwise does
 * the sound label appear. A null channel state skips both channel checks and falls through to the
 * label.
 */
private fun kindSummary(kind: NotificationKind, channel: ChannelState?): Int = when {
    !kind.show -> R.string.notif_off
    channel?.blocked == true -> R.string.notif_kind_blocked_short
    channel?.soundChanged == true -> R.string.notif_sound_changed_short
    else -> NotificationSounds.label(kind.sound)
}

/**
 * Off and blocked are not handled here because the detail screen shows the sound row only while
 * show is on and shows a separate card for a blocked channel.
 */
private fun soundSummary(kind: NotificationKind, channel: ChannelState): Int = when {
    channel.soundChanged -> R.string.notif_sound_changed
    else -> NotificationSounds.label(kind.sound)
}

/**
 * One entry per kind, each keyed by the channel id derived from that kind's current sound.
 */
private fun channelStates(
    context: Context,
    settings: NotificationSettings,
): Map<NotificationKindId, ChannelState> =
    NotificationKindId.entries.associate { id ->
        id to NotificationChannels.state(context, NotificationChannels.id(id, settings.of(id).sound))
    }

/** يحاول فتح إعدادات DND ثم إعدادات الصوت وأخيرًا إعدادات الإشعارات. */
private fun openQuietSettings(context: Context) {
    // The Do Not Disturb page is opened by its action string. FLAG_ACTIVITY_NEW_TASK lets
    // startActivity work even when the context is not an Activity.
    val dnd = Intent("android.settings.ZEN_MODE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val sound = Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If the first start throws, recoverCatching tries the sound page; if that throws too,
    // onFailure tries the app's notification settings, and the inner runCatching discards any
    // error from that last attempt.
    runCatching { context.startActivity(dnd) }
        .recoverCatching { context.startActivity(sound) }
        .onFailure { runCatching { Notifications.openSystemSettings(context) } }
}

/**
 * The when has no else branch, so a new kind fails to compile until it is given a title here and
 * an icon below.
 */
private fun kindTitle(kind: NotificationKindId): Int = when (kind) {
    NotificationKindId.Personal -> R.string.notif_kind_personal
    NotificationKindId.Groups -> R.string.notif_kind_groups
    NotificationKindId.Channels -> R.string.notif_kind_channels
}

private fun kindIcon(kind: NotificationKindId): ImageVector =
    when (kind) {
        NotificationKindId.Personal -> Icons.Outlined.ChatBubbleOutline
        NotificationKindId.Groups -> Icons.Outlined.Groups
        NotificationKindId.Channels -> Icons.Outlined.Campaign
    }
