/*
 * Builds the account settings screen in Jetpack Compose. SettingsScreen reads the AppContainer
 * flows, the preferences and some remembered local flags, lays out a LazyColumn of grouped rows,
 * and shows confirmation sheets, alerts and QR sheets on top whenever their nullable state values
 * are set. Rows act in one of three ways: they push a route onto the tab context, call a
 * navigation callback, or launch a suspend write on the screen's coroutine scope. Values the user
 * can change outside the app (lock availability, notification permission, language, cache size)
 * are read again each time the screen resumes. The private composables and helpers further down
 * build other row groups (share link, profile, privacy and lock, logout); they take their state as
 * State or MutableState parameters and change it through small getter and setter functions.
 */
package org.lorvavex.app.ui.settings

import android.Manifest
import android.app.LocaleManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconIcon
import org.lorvavex.app.design.FalconIcons
import org.lorvavex.app.design.rememberEnergy
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.push.Notifications
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.LocalTabContext
import org.lorvavex.app.ui.qr.MyQRCodeSheet
import org.lorvavex.app.ui.qr.QRScannerSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.lorvavex.app.data.OwnSession
import org.lorvavex.app.data.PhoneFeature
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.DataUsage
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.SwitchAccount
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.User
import org.lorvavex.app.design.EnergySettings
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.TabContext
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.ui.Alignment
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.FrontHand
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.VisibilityOff
import org.lorvavex.app.security.LockDelay
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.settingsSwitch
import androidx.biometric.BiometricManager
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PhonelinkErase
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.qr.ScannedLink
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.shrink
import org.lorvavex.app.ui.common.pressAlpha
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.contentDescription
import org.lorvavex.app.design.FalconType

// Main settings screen: sets up the state and side effects, renders the settings list
// and shows the confirmation, alert and QR sheets on top of it.
@Composable
fun SettingsScreen(
    app: AppContainer,
    modifier: Modifier = Modifier,
    onFriends: () -> Unit,
    onBirthdays: () -> Unit,
    onTwoFactor: () -> Unit,
    onChangePassword: () -> Unit,
    onFolders: () -> Unit,
    onServer: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    onInvite: (String) -> Unit,
) {
    // Every later row reads colours from this one snapshot, so a theme change recomposes the whole
    // screen.
    val c = Falcon.colors
    val context = LocalContext.current
    // A single scope tied to this composition; all writes launched from rows and sheets are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    val clipboard = LocalClipboard.current
    val tab = LocalTabContext.current

    // Null until the own profile is loaded. Many rows below treat null as "not known yet" and
    // either hide or show a placeholder.
    val me by app.me.collectAsState()
    val manage by BotsSupport.manage.collectAsState()

    // Keyed on app, so the bots refresh runs again only if a different container is passed in. Its
    // result reaches the screen through the manage flow above.
    LaunchedEffect(app) { BotsSupport.refresh(app.api, app.tokens.currentUserId()) }

    // Set around each reload. None of the rows below reads it.
    var loading by remember { mutableStateOf(false) }
    // Friend and request counts stay null until the first successful fetch, so the friends row
    // shows no pill rather than a zero.
    var friendCount by remember { mutableStateOf<Int?>(null) }
    var pendingCount by remember { mutableStateOf<Int?>(null) }
    // The MutableLongState object is kept as well as the delegate, so DataRows can read and reset
    // the same value that the media cache row shows.
    val cacheSizeState = remember { mutableLongStateOf(0L) }
    var cacheSize by cacheSizeState
    // At most one confirmation sheet is open at a time. The value picks which one, and null closes
    // it.
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    // Title and message of a plain alert. It is set only after the log-out-everywhere request
    // finishes.
    var alert by remember { mutableStateOf<Pair<String, String>?>(null) }
    var linkCopied by remember { mutableStateOf(false) }
    var showLockDelays by remember { mutableStateOf(false) }
    // Separate from alert because lock alerts carry their own buttons (open phone settings, turn
    // on).
    var lockAlert by remember { mutableStateOf<LockAlert?>(null) }

    // Read from persisted flags once when the screen enters composition. After that it changes
    // only when the Explain alert is confirmed.
    var lockExplained by remember { mutableStateOf(SettingsFlags.lockExplained(context)) }

    var showMyQr by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var scannedRequest by remember { mutableStateOf<QrLoginRequest?>(null) }

    // Kept as a MutableState so PhoneMissingItem can hide the reminder itself. The delegate below
    // is for reads in this function.
    val phoneReminderState = remember { mutableStateOf(SettingsFlags.phoneReminderHidden(context)) }
    var phoneReminderHidden by phoneReminderState

    // Held locally as well as in preferences, so the subtitle changes at once on tap. It is read
    // again on resume in case the locale was changed elsewhere.
    var language by remember { mutableStateOf(app.preferences.languageNow()) }

    // Plain is shown until the preference flow emits its first value.
    val background by app.preferences.chatBackground.collectAsState(initial = ChatBackground.Plain)

    // Remembered per context, so the same settings object backs both the call rows here and
    // CallRows further down.
    val callSettings = remember(context) { org.lorvavex.app.design.CallQualitySettings.of(context) }
    // The State object itself is passed to CallRows. The delegate is used for the rows in this
    // function.
    val callQualityState = callSettings.state.collectAsState()
    val callQuality by callQualityState

    val energy = rememberEnergy()

    // The initial values (lock off, HalfMinute delay) are shown only until the lock flows emit.
    val lockOn by app.lock.enabled.collectAsState(initial = false)
    val lockDelay by app.lock.delay.collectAsState(initial = org.lorvavex.app.security.LockDelay.HalfMinute)
    // A snapshot of whether the phone can lock the app. It is refreshed on each resume, because
    // the user may add a screen lock in system settings and come back.
    var lockAvailable by remember { mutableStateOf(app.lock.available()) }

    // Not keyed on context, so the first reading stays until a resume or a permission result
    // updates it.
    val notificationsOnState = remember {
        mutableStateOf(Notifications.enabled(context))
    }
    var androidNotificationsOn by notificationsOnState
    // Runs on every resume, including the first one. It re-reads the three values that system
    // settings or other screens can change while this screen is paused.
    LifecycleResumeEffect(Unit) {
        lockAvailable = app.lock.available()
        androidNotificationsOn = Notifications.enabled(context)
        language = app.preferences.languageNow()
        // Nothing has to be undone on pause; the empty block is required by the
        // LifecycleResumeEffect API.
        onPauseOrDispose { }
    }

    // Whatever the dialog result, notification state is read again from the system, so a denial
    // leaves the footer and reminder showing "off".
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        androidNotificationsOn = Notifications.enabled(context)
    }

    // Loads the friend counts and the media cache size shown in the list.
    suspend fun reload() {
        // Each fetch that fails keeps the earlier count, because getOrNull gives null and the let
        // block is skipped. So a failed reload never clears numbers already on screen.
        loading = true
        app.api.listFriends().getOrNull()?.let { friendCount = it.size }
        app.api.incomingFriendRequests().getOrNull()?.let { pendingCount = it.size }
        // The cache size is measured after both network calls, so a slow network delays this
        // update too.
        cacheSize = deviceMediaCacheBytes(app)
        loading = false
    }

    // The first load when the screen appears. It runs alongside the socket collector below.
    LaunchedEffect(Unit) {
        reload()
    }

    LaunchedEffect(Unit) {
        // Each connected emission triggers a reload, so counts catch up after a reconnect. A false
        // emission (disconnect) does nothing.
        app.socket.connected.collect {
            // me is a delegated property, so reading it here gets the current user at each
            // emission, not the value from when the effect started. Before the profile is loaded,
            // reconnects are skipped.
            if (it && me != null) {
                reload()
            }
        }
    }

    LifecycleResumeEffect(Unit) {
        // Only the cache size is measured on resume, not the counts. For example, returning from a
        // screen that cleared media shows the new size without a network call.
        scope.launch { cacheSize = deviceMediaCacheBytes(app) }
        onPauseOrDispose { }
    }

    val listState = rememberLazyListState()
    // scrollToTop is a counter bumped when the tab is tapped again. The check for greater than
    // zero keeps the first composition, at zero, from scrolling.
    LaunchedEffect(tab.scrollToTop) { if (tab.scrollToTop > 0) listState.animateScrollToItem(0) }
    // derivedStateOf lets the screen recompose only when this Boolean flips, not on every scroll
    // offset change.
    val showScrollTop by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 }
    }

    // Copied into a local so the null checks below can smart-cast it.
    val user = me
    // The note is placed in the security group footer for normal accounts and in the account group
    // footer for bots.
    val accountBlocked = accountBlockedNote(app, false)
    // A blank or absent phone counts as missing. With no user loaded yet, the reminder stays
    // hidden.
    val phoneMissing = user != null && user.phone.isNullOrBlank()
    // A blank username becomes null, so neither profile address is built and the copy action does
    // nothing.
    val username = user?.username?.takeIf { it.isNotBlank() }

    // The shown address has no scheme. The copied one below adds https, so apps that open links
    // get a full URL.
    val profileURL = username?.let { "messenger.example/@$it" }

    val profileFullURL = profileURL?.let { "https://$it" }

    Column(
        modifier
            .fillMaxSize()
            .background(c.surface)
            .semantics { testTagsAsResourceId = true },
    ) {
        SettingsTopBar(title = stringResource(R.string.settings_title))
        // A hairline under the top bar that fades in only while the list is scrolled away from the
        // very top.
        AnimatedVisibility(
            visible = showScrollTop,
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(150)),
        ) {
            Box(
                Modifier.fillMaxWidth().height(0.5.dp).background(c.border),
            )
        }
        // The bottom padding adds the tab bar inset, so the version line at the end is never
        // hidden under the bar.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = 18.dp, bottom = tab.bottomInset + 16.dp),
        ) {
            // Compares the account kind string exactly. With no user loaded it is false, so the
            // full set of normal groups shows while loading.
            val isBot = user?.accountKind == "bot"
            // The reminders above everything: no phone number yet, notifications turned off.
            item(key = "phoneReminder") { Column { PhoneMissingItem(user, this, phoneReminderState, tab, context) } }
            // Each reminder is wrapped in a Column because the item helpers are ColumnScope
            // extensions.
            item(key = "notificationsReminder") {
                Column { NotificationsOffItem(this, notificationsOnState, context, notificationPermission) }
            }
            // The copy action stops early when there is no address. The clipboard write runs in a
            // coroutine because setClipEntry suspends, and the haptic fires at once without
            // waiting for it.
            profileHeader(
                c,
                user?.displayName,
                profileURL,
                phoneMissing,
                onCopyUsername = {
                    val url = profileFullURL ?: return@profileHeader
                    scope.launch { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(null, url))) }
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                },
                onShowMyQr = {
                    showMyQr = true
                },
            )
            if (!isBot) {
                // The screens of my account, each pushed onto the settings tab.
                group(context.getString(R.string.settings_my_profile)) {
                    navRow(Icons.Outlined.AccountCircle, stringResource(R.string.settings_my_profile), "settings.myProfile") { tab.push(SettingsRoutes.EDIT_PROFILE) }
                    navRow(Icons.Rounded.Apps, stringResource(R.string.settings_profile_stories), "settings.profileStories") { tab.push(SettingsRoutes.PROFILE_STORIES) }
                    // The phone subtitle is shown only when the number is non-blank, and it is
                    // formatted by prettyPhone. Otherwise the row has no subtitle.
                    navRow(Icons.Outlined.Phone, stringResource(R.string.settings_phone), "settings.phone", user?.phone?.ifBlank { null }?.let { prettyPhone(it) }) { tab.push(SettingsRoutes.PHONE) }
                    navRow(Icons.Outlined.SwitchAccount, stringResource(R.string.accounts_title), "settings.accounts") { tab.push(SettingsRoutes.ACCOUNTS) }
                }
            }
            if (!isBot) {
                group(context.getString(R.string.settings_group_privacy)) {
                    // The trailing pill with the count and a chevron appears only once friendCount
                    // is known. Before that the row has no trailing content.
                    row(
                        icon = { FalconIcon(FalconIcons.User, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_friends),
                        subtitle = stringResource(R.string.settings_friends_subtitle),
                        trailing = friendCount?.let { count ->
                            {
                                SettingsPill(count.toString()) {
                                    FalconIcon(
                                        FalconIcons.ChevronRight,
                                        size = 13.dp,
                                        tint = c.inkSubtle,
                                    )
                                }
                            }
                        },
                    ) {
                        onFriends()
                    }
                    row(
                        icon = { FalconIcon(FalconIcons.Cake, size = 22.dp, tint = c.accent) },
                        title = stringResource(R.string.row_birthdays_title),
                        subtitle = stringResource(R.string.row_birthdays_subtitle),
                    ) {
                        onBirthdays()
                    }
                }

                // The security group footer carries the blocked-account note for normal accounts.
                group(
                    context.getString(R.string.settings_group_security),
                    footer = accountBlocked,
                ) {
                    row(
                        icon = { FalconIcon(FalconIcons.GroupKey, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_2fa),
                    ) {
                        onTwoFactor()
                    }
                    row(
                        icon = { FalconIcon(FalconIcons.Lock, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_change_password),
                    ) {
                        onChangePassword()
                    }
                    // The subtitle shows the current delay while the lock is on. For example, with
                    // HalfMinute it fills settings_app_lock_delay with that delay's title.
                    row(
                        icon = { FalconIcon(FalconIcons.Lock, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_app_lock),
                        subtitle = if (lockOn) {
                            stringResource(R.string.settings_app_lock_delay, lockDelay.title(context))
                        } else {
                            stringResource(R.string.settings_app_lock_subtitle)
                        },
                        trailing = {
                            Toggle(
                                checked = lockOn,
                                onCheckedChange = { willOn ->
                                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                                    if (!willOn) {
                                        scope.launch { app.lock.setEnabled(false) }
                                    } else {
                                        // Availability is checked before the explanation, so a
                                        // phone with no screen lock gets the Unavailable alert
                                        // even if the explanation was never shown. Only when both
                                        // pass is the lock enabled directly.
                                        when {
                                            !lockAvailable -> {
                                                lockAlert = LockAlert.Unavailable
                                            }
                                            !lockExplained -> {
                                                lockAlert = LockAlert.Explain
                                            }
                                            else -> {
                                                scope.launch { app.lock.setEnabled(true) }
                                            }
                                        }
                                    }
                                },
                            )
                        },
                        onClick = {
                            if (lockOn) {
                                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                                scope.launch { app.lock.cycleDelay() }
                            }
                        },
                    )
                }
            }

            if (!isBot) {
                group(context.getString(R.string.settings_section_privacy)) {
                    navRow(Icons.Outlined.FrontHand, stringResource(R.string.settings_privacy), "settings.privacy") { tab.push(SettingsRoutes.PRIVACY) }
                    navRow(Icons.Outlined.Devices, stringResource(R.string.settings_devices), "settings.devices") { tab.push(SettingsRoutes.DEVICES) }
                    navRow(Icons.Outlined.Block, stringResource(R.string.settings_blocked), "settings.blocked") { tab.push(SettingsRoutes.BLOCKED) }
                }
            }

            if (!isBot) {
                group(context.getString(R.string.settings_group_appearance)) {
                    navRow(Icons.Outlined.Brush, stringResource(R.string.settings_appearance), "settings.appearance") { tab.push(SettingsRoutes.APPEARANCE) }
                    navRow(Icons.Outlined.NotificationsActive, stringResource(R.string.settings_notifications), "settings.notifications") { tab.push(SettingsRoutes.NOTIFICATIONS) }
                    navRow(Icons.Outlined.EmojiEmotions, stringResource(R.string.stickers_settings_title), "settings.stickers") { tab.push(SettingsRoutes.STICKERS_SETTINGS) }
                    row(
                        icon = { FalconIcon(FalconIcons.Folder, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_folders),
                        subtitle = stringResource(R.string.settings_folders_subtitle),
                    ) {
                        onFolders()
                    }
                    // Each tap moves to the next background and saves it. The swatch appears only
                    // for backgrounds that have a recipe, so Plain shows none.
                    row(
                        icon = { FalconIcon(FalconIcons.Image, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_chat_background),
                        subtitle = background.title(),
                        trailing = background.recipe?.let { recipe ->
                            {
                                ChatBackgroundSwatch(recipe, Modifier.size(36.dp))
                            }
                        },
                        onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                            val next = background.next()
                            scope.launch { app.preferences.setChatBackground(next) }
                        },
                    )
                    // The local value is set before the suspend write, so the subtitle changes at
                    // once even though the locale change may restart the activity.
                    row(
                        icon = { FalconIcon(FalconIcons.Globe, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_language),
                        subtitle = language.title(),
                        onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                            val next = language.next()
                            language = next
                            scope.launch {
                                app.preferences.setLanguage(next)
                                // Setting applicationLocales restarts the activity to apply the
                                // new locale, so the preference is written first and survives the
                                // restart. LocaleManager exists from API 33 on, so older versions
                                // only store the preference.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // Fails fast if the system returns no LocaleManager.
                                    // LocaleList.forLanguageTags turns the language id into the
                                    // list the framework applies.
                                    checkNotNull(context.getSystemService(Context.LOCALE_SERVICE) as LocaleManager)
                                        .applicationLocales = android.os.LocaleList.forLanguageTags(next.id)
                                }
                            }
                        },
                    )
                }

                // When system notifications are off, the footer explains that instead of the usual
                // notifications text.
                group(
                    context.getString(R.string.settings_group_notifications),
                    footer = if (!androidNotificationsOn) {
                        context.getString(R.string.settings_push_device_off)
                    } else {
                        context.getString(R.string.settings_notifications_footer)
                    },
                ) {
                    // The call quality row is shown only once the H.264 preference is known, not
                    // just the mode.
                    if (callQuality?.webrtcPrefersH264 != null) {
                        row(
                            icon = {
                                val mode = callQuality?.callQualityMode
                                FalconIcon(
                                    if (mode == 0 || mode == null) FalconIcons.Globe else FalconIcons.Zap,
                                    size = 16.dp,
                                    tint = c.ink,
                                )
                            },
                            title = stringResource(R.string.settings_call_quality),
                            subtitle = callQuality?.let { callQualityDisplayTitle(it.callQualityMode.toLong(), it.webrtcPrefersH264) } ?: stringResource(R.string.common_connecting),
                            trailing = {
                                val q = callQuality
                                if (q != null) {
                                    // The toggle is on when the mode is 0 and flips between 0 and
                                    // 1. For example, mode 1 with a stored H.264 preference of
                                    // true saves (0, true), keeping the codec preference as it
                                    // was.
                                    Toggle(
                                        checked = q.callQualityMode == 0,
                                        onCheckedChange = {
                                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                                            val nextMode = if (q.callQualityMode == 0) 1 else 0
                                            scope.launch {
                                                callSettings.saveHd(nextMode, q.webrtcPrefersH264)
                                            }
                                        },
                                    )
                                }
                            },
                        ) {
                            // Tapping the row body always saves mode 0, whatever the current mode,
                            // keeping the current codec preference.
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                            val q = callQuality
                            scope.launch { callSettings.saveHd(0, q?.webrtcPrefersH264) }
                        }
                    }

                    // The banner toggle reads the preference flow inside the trailing slot, so
                    // only this switch recomposes when it changes.
                    row(
                        icon = { FalconIcon(FalconIcons.Bell, size = 16.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_banners),
                        subtitle = stringResource(R.string.settings_banners_subtitle),
                        trailing = {
                            Toggle(
                                checked = Notifications.bannersEnabled(context).collectAsState().value == true,
                                onCheckedChange = {
                                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                                    if (it && !androidNotificationsOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    }
                                    Notifications.setBannersEnabled(
                                        context,
                                        it,
                                    )
                                },
                            )
                        },
                    ) {
                        // A tap on the row body only turns banners on. Turning them off needs the
                        // toggle.
                        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                        Notifications.setBannersEnabled(context, true)
                    }
                    // Energy saving is offered only where rememberEnergy reports support. A tap on
                    // the row flips the current setting.
                    if (energy.isSupported) {
                        row(
                            icon = { FalconIcon(FalconIcons.Zap, size = 16.dp, tint = c.ink) },
                            title = stringResource(R.string.settings_energy),
                            subtitle = if (energy.isEnabled) {
                                stringResource(R.string.settings_energy_subtitle_on)
                            } else {
                                stringResource(R.string.settings_energy_subtitle)
                            },
                            trailing = {
                                Toggle(
                                    checked = energy.isEnabled,
                                    onCheckedChange = {
                                        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                                        energy.setIsEnabled(it)
                                    },
                                )
                            },
                        ) {
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                            energy.setIsEnabled(!energy.isEnabled)
                        }
                    }
                }
            }

            if (!isBot) {
                group(context.getString(R.string.callquality_settings_section)) {
                    // The State object is passed on, so CallRows recomposes on quality changes
                    // without this screen passing new values.
                    CallRows(tab, callQualityState)
                }
                group(context.getString(R.string.settings_section_data), footer = context.getString(R.string.settings_data_footer)) {
                    navRow(Icons.Outlined.DataUsage, stringResource(R.string.data_title), "settings.data") { tab.push(SettingsRoutes.DATA_SETTINGS) }
                    // DataRows receives the shared cache-size state, so a clear done there updates
                    // the media cache row below too.
                    DataRows(energy, tab, context, cacheSizeState)
                }
            }

            if (!isBot) {
                group(
                    context.getString(R.string.settings_group_data_and_storage),
                    footer = context.getString(R.string.settings_cache_policy_footer),
                ) {
                    row(
                        icon = { FalconIcon(FalconIcons.Server, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_server),
                        subtitle = stringResource(R.string.common_change),
                        trailing = {
                            FalconIcon(FalconIcons.ChevronRight, size = 13.dp, tint = c.inkSubtle)
                        },
                    ) {
                        onServer()
                    }
                    row(
                        icon = { FalconIcon(FalconIcons.Image, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_media_cache),
                        subtitle = formatBytesF(
                            cacheSize,
                        ),
                        trailing = {
                            Text(
                                stringResource(R.string.common_clear),
                                color = c.accent,
                                style = FalconType.clone(
                                    FalconType.SubheadSmall,
                                    weight = FontWeight.Medium,
                                ),
                            )
                        },
                    ) {
                        // After clearing, the size is set to zero rather than measured again; the
                        // next resume measures the real size.
                        scope.launch {
                            app.clearImageCache()
                            cacheSize = 0
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                        }
                    }
                }
            }

            // My bots shows only for non-bot accounts whose refresh reported that they can manage
            // bots.
            if (!isBot && manage) {
                group(context.getString(R.string.mybots_section), footer = context.getString(R.string.mybots_settings_footer)) {
                    navRow(Icons.Outlined.SmartToy, stringResource(R.string.mybots_title), "settings.mybots") { tab.push(SettingsRoutes.MY_BOTS) }
                }
            }
            item(key = "help") { HelpSettingsGroup() }

            // Bots see the blocked-account note here, because the security group that normally
            // carries it is not shown for them.
            group(
                context.getString(R.string.settings_group_account),
                footer = if (isBot) accountBlocked else null,
            ) {
                // This row opens the Everywhere confirmation. The request is sent only from that
                // sheet.
                row(
                    icon = { FalconIcon(FalconIcons.Logout, size = 22.dp, tint = c.ink) },
                    title = stringResource(R.string.settings_logout_everywhere),
                    titleColor = c.ink,
                    trailing = {
                        FalconIcon(FalconIcons.ChevronRight, size = 13.dp, tint = c.inkSubtle)
                    },
                ) {
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                    confirm = Confirm.Everywhere
                }
                if (!isBot) {
                    // Bots have no delete-account row. Sign out and log out everywhere stay for
                    // every account.
                    row(
                        icon = { FalconIcon(FalconIcons.UserMinus, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_delete_account),
                        titleColor = c.ink,
                        trailing = {
                            FalconIcon(FalconIcons.ChevronRight, size = 13.dp, tint = c.inkSubtle)
                        },
                        onClick = onDeleteAccount,
                    )
                }
                // Sign out opens a confirmation first. onSignOut is called only from the sheet's
                // destructive action.
                row(
                    icon = { FalconIcon(FalconIcons.Signout, size = 22.dp, tint = c.danger) },
                    title = stringResource(R.string.settings_logout),
                    titleColor = c.danger,
                ) {
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                    confirm = Confirm.SignOut
                }
            }
            item { Spacer(Modifier.height(18.dp)) }
            item {
                // Read from the generated BuildConfig when this item composes.
                val version = org.lorvavex.app.BuildConfig.VERSION_NAME
                Text(
                    stringResource(R.string.settings_version, version),
                    color = c.inkSubtle,
                    style = FalconType.CaptionMono,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                )
            }
        }
    }

    // Copied into a local so the when below can match on a non-null value.
    val current = confirm
    if (current != null) {
        when (current) {
            Confirm.SignOut -> FalconConfirmSheet(
                actions = listOf(
                    ConfirmAction(stringResource(R.string.settings_logout_confirm), destructive = true) {
                        // The caller's sign-out runs first, then the sheet state is cleared, so
                        // the sheet does not close before sign-out has started.
                        onSignOut()
                        confirm = null
                    },
                ),
                onDismiss = { confirm = null },
                title = stringResource(R.string.settings_logout_q),
            )
            Confirm.Everywhere -> {
                // The four strings are resolved during composition because stringResource cannot
                // be called from the coroutine that reports the result.
                val doneTitle = stringResource(R.string.common_done_title)
                val doneMessage = stringResource(R.string.settings_logout_everywhere_done)
                val failTitle = stringResource(R.string.error_title)
                val failMessage = stringResource(R.string.common_failed_check_connection)
                FalconConfirmSheet(
                    actions = listOf(
                        ConfirmAction(stringResource(R.string.settings_logout_everywhere_confirm), destructive = true) {
                            scope.launch {
                                // The sheet closes before the network call, so nothing blocks the
                                // screen while sessions are revoked. The result then shows as a
                                // plain alert.
                                confirm = null
                                // Only success gets the haptic and the done message. Any failure
                                // of the call shows the generic connection error.
                                if (app.api.revokeAllSessions().isSuccess) {
                                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                                    alert = doneTitle to doneMessage
                                } else {
                                    alert = failTitle to failMessage
                                }
                            }
                        },
                    ),
                    onDismiss = { confirm = null },
                    title = stringResource(R.string.settings_logout_everywhere_q),
                    message = stringResource(R.string.settings_logout_everywhere_msg),
                )
            }
        }
    }

    // The pair is destructured into title and message. Dismissing clears it, and nothing else
    // opens a new alert until the next log-out-everywhere attempt.
    alert?.let { (title, message) ->
        FalconAlert(
            title = title,
            onDismiss = { alert = null },
            message = message,
        )
    }

    lockAlert?.let { current ->
        when (current) {
            LockAlert.Unavailable -> FalconAlert(
                title = stringResource(R.string.settings_lock_unavailable_title),
                onDismiss = { lockAlert = null },
                message = stringResource(R.string.settings_lock_unavailable_msg),
                confirmLabel = stringResource(R.string.settings_lock_open_phone_settings),
                onConfirm = {
                    lockAlert = null
                    val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                    runCatching { context.startActivity(intent) }
                },
            )
            LockAlert.Explain -> FalconAlert(
                title = stringResource(R.string.settings_lock_explain_title),
                onDismiss = { lockAlert = null },
                message = stringResource(R.string.settings_lock_explain_msg),
                confirmLabel = stringResource(R.string.action_turn_on),
                onConfirm = {
                    lockExplained = true
                    lockAlert = null
                    SettingsFlags.markLockExplained(context)
                    scope.launch { app.lock.setEnabled(true) }
                },
            )
        }
    }

    if (showMyQr) {
        MyQRCodeSheet(
            username = username.orEmpty(),
            displayName = user?.displayName.orEmpty(),
            onScan = {
                showMyQr = false
                showScanner = true
            },
            onClose = { showMyQr = false },
        )
    }

    if (showScanner) {
        QRScannerSheet(
            onLink = { scan ->
                showScanner = false
                onScanResult(
                    scan = scan,
                    app = app,
                    scope = scope,
                    context = context,
                    tab = tab,
                    setVerification = { scannedRequest = it },
                    onInvite = onInvite,
                )
            },
            onClose = { showScanner = false },
        )
    }

    scannedRequest?.let { req ->
        // Lets the scanned device in for the given number of seconds, or without limit when null.
        fun approve(seconds: Int?) {
            // The request is cleared before the network call, so the sheet closes at once. A
            // failure shows a short toast instead of an alert.
            scope.launch {
                scannedRequest = null
                if (app.api.approveQrLogin(req, seconds).isSuccess) {
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                } else {
                    Toast.makeText(context, R.string.common_failed_check_connection, Toast.LENGTH_SHORT).show()
                }
            }
        }
        FalconConfirmSheet(
            actions = listOf(
                ConfirmAction(stringResource(R.string.qr_login_hour)) {
                    // 3600 seconds is one hour and 86_400 is one day. Null passes no limit to
                    // approveQrLogin.
                    approve(3600)
                },
                ConfirmAction(stringResource(R.string.qr_login_day)) {
                    approve(86_400)
                },
                ConfirmAction(stringResource(R.string.qr_login_forever)) {
                    approve(null)
                },
            ),
            onDismiss = { scannedRequest = null },
            title = stringResource(R.string.qr_login_title),
            message = stringResource(R.string.qr_login_msg, req.device),
        )
    }
}

/**
 * Строки личной ссылки: сама ссылка (тап копирует её в буфер обмена), системный share-sheet и
 * «Мой QR-код».
 */
@Composable
private fun ColumnScope.SettingsShareGroup(
    myLinkText: String,
    scope: CoroutineScope,
    clipboard: Clipboard,
    context: Context,
    link: String,
    feedback: HapticFeedback,
    me: User,
    copied: MutableState<Boolean>,
    showQr: MutableState<Boolean>,
) {
  // The copied flag is set only after the clipboard write returns. MyLinkRow then crossfades to
  // the check icon and the copied title. Nothing here resets the flag.
  MyLinkRow(myLinkText, copied.value) {
    scope.launch {
      clipboard.setClipEntry(
          ClipEntry(
              ClipData.newPlainText(context.getString(R.string.settings_my_link), link)
          )
      )
      copied.value = true
      feedback.performHapticFeedback(HapticFeedbackType.Confirm)
    }
  }
  SettingsDivider()
  val shareLabel = stringResource(R.string.settings_share_link)
  SettingsRow(
      title = shareLabel,
      value = null,
      trailing = RowTrailing.None,
      icon = Icons.Outlined.IosShare,
      tint = SettingsTint.account,
      modifier = Modifier.testTag("profile.shareLink"),
      // Системный share-sheet со ссылкой.
      onClick = { shareLink(context, me, link) },
  )
  val myQrLabel = stringResource(R.string.settings_my_code)
  // The QR row has no divider because it is the last row in this group.
  SettingsRow(
      title = myQrLabel,
      value = null,
      trailing = RowTrailing.None,
      icon = Icons.Outlined.QrCode2,
      tint = SettingsTint.account,
      modifier = Modifier.testTag("profile.qrCode"),
      onClick = { showQr.value = true },
      showDivider = false,
  )
}

// ── Профиль ──────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.SettingsProfileGroup(
  context: TabContext,
  me: User?,
  onFriends: () -> Unit,
  onBirthdays: () -> Unit,
  requestsCount: MutableState<Int?>,
  friendsCount: MutableState<Int?>,
) {
  // The routes here are given as plain strings and pushed onto the same tab context as the main
  // screen uses.
  SettingsRow(
      title = stringResource(R.string.settings_my_profile),
      value = null,
      icon = Icons.Outlined.AccountCircle,
      tint = SettingsTint.account,
      modifier = Modifier.testTag("settings.myProfile"),
      onClick = { context.push("edit-profile") },
  )
  // Сторис профиля показываются, только когда свои данные загружены.
  if (me != null) {
    SettingsRow(
        title = stringResource(R.string.settings_profile_stories),
        value = null,
        icon = Icons.Rounded.Apps,
        tint = SettingsTint.account,
        modifier = Modifier.testTag("settings.profileStories"),
        onClick = { context.push("profile-stories") },
    )
  }
  // Без своих данных подписи нет; пустой номер — «не задан».
  val phoneTitle = stringResource(R.string.settings_phone)
  val phoneValue =
      me?.let {
        // With no profile loaded the row has no value at all. With a profile but a blank or absent
        // phone it shows the not-set text.
        it.phone?.ifBlank { null }?.let { phone -> prettyPhone(phone) } ?: stringResource(R.string.settings_phone_not_set)
      }
  SettingsRow(
      title = phoneTitle,
      value = phoneValue,
      trailing = RowTrailing.None,
      icon = Icons.Outlined.Phone,
      tint = SettingsTint.account,
      modifier = Modifier.testTag("settings.phone"),
      onClick = { context.push("phone") },
  )
  // Есть входящие заявки — бейдж у стрелки вместо числа друзей в подзаголовке.
  val requests = requestsCount.value ?: 0
  // Example: 3 pending requests hide the friend count and show a badge with 3 before the chevron.
  // With 0 pending requests, the friend count (when known) is the value and a plain chevron is the
  // trailing item.
  SettingsRow(
      title = stringResource(R.string.settings_friends),
      value = if (requests > 0) null else friendsCount.value?.toString(),
      trailing =
          if (requests > 0)
              RowTrailing.Custom {
                Row(verticalAlignment = Alignment.CenterVertically) {
                  RequestsBadge(requests)
                  Spacer(Modifier.width(8.dp))
                  Chevron()
                }
              }
          else RowTrailing.Chevron,
      icon = Icons.Outlined.Group,
      tint = SettingsTint.account,
      modifier = Modifier.testTag("settings.friends"),
      onClick = onFriends,
  )
  SettingsRow(
      title = stringResource(R.string.settings_birthdays),
      value = null,
      icon = Icons.Outlined.Cake,
      tint = SettingsTint.account,
      modifier = Modifier.testTag("settings.birthdays"),
      onClick = onBirthdays,
      showDivider = false,
  )
}

// ── Приватность ──────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.SettingsPrivacyItem(
    context: Context,
    privacyExpanded: MutableState<Boolean>,
    content: @Composable ColumnScope.() -> Unit,
) {
  // The second argument to privacyFooter is this expanded flag as it is passed in here.
  SettingsGroup(
      header = stringResource(R.string.settings_section_privacy),
      footer = privacyFooter(context, privacyExpanded.value),
      content = content,
  )
}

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
        SettingsRow(
            stringResource(
                if (hasPassword) R.string.password_set_title else R.string.settings_change_password,
            ),
            Icons.Outlined.Key, SettingsTint.privacy,
            Modifier.testTag("settings.changePassword"), onClick = onChangePassword,
            trailing = RowTrailing.None,
        )
        SettingsRow(stringResource(R.string.settings_devices), Icons.Outlined.Devices,
            SettingsTint.privacy, Modifier.testTag("settings.devices"),
            onClick = { tabContext.push("devices") })
        SettingsRow(stringResource(R.string.settings_privacy), Icons.Outlined.FrontHand,
            SettingsTint.privacy, Modifier.testTag("settings.privacy"),
            onClick = { tabContext.push("privacy") })
        SettingsRow(stringResource(R.string.settings_blocked), Icons.Outlined.Block,
            SettingsTint.privacy, Modifier.testTag("settings.blocked"),
            onClick = { tabContext.push("blocked") })
        // The app lock colour, click action and switch all depend on this value. When it is false,
        // tapping the row shows the Unavailable alert and the icon is greyed.
        val appLockEnabled = isAppLockOn(appLockOn)
        // The switch is shown as on only when the lock is both requested and usable, so a
        // requested lock on a phone that lost its screen lock shows as off.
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
            // Both extra rows sit in one Column, so they expand and fade in and out together over
            // 250 ms.
            Column {
                SettingsRow(stringResource(R.string.settings_lock_phone_settings),
                    Icons.Outlined.Key, SettingsTint.privacy,
                    Modifier.testTag("settings.lockPhone"),
                    onClick = remember(context) { { openPhoneSecuritySettings(context) } })
                // The Box anchors the delay menu to the delay row, so the menu opens next to it.
                Box {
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
        SettingsDivider()
        // Without a loaded user, both visibility rows are greyed and have no switch, since the
        // switch needs the current user to copy and save.
        SettingsRow(stringResource(R.string.settings_hide_story_views),
            Icons.Outlined.VisibilityOff,
            if (user != null) SettingsTint.privacy else colors.textTertiary,
            Modifier.testTag("settings.hideStoryViews"),
            trailing = if (user != null) {
                // A null hideStoryViews counts as not hidden. The same rule applies to
                // hidePushText below.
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
            // A non-null loading value greys the row and removes its click action, so the
            // Everywhere sheet cannot be opened twice while a request runs.
            SettingsTint.danger
        } else {
            colors.textTertiary
        },
        modifier = Modifier.testTag("settings.logoutEverywhere"),
        onClick = if (loading == null) {
            // The lambda is remembered once. It writes to the MutableState passed in, so it does
            // not go stale.
            remember { { state.value = Confirm.Everywhere } }
        } else {
            null
        },
        trailing = RowTrailing.None
    )
    val s2 = stringResource(R.string.settings_logout)
    SettingsRow(
        s2,
        Icons.AutoMirrored.Outlined.Logout,
        tint = SettingsTint.danger,
        modifier = Modifier.testTag("settings.logout"),
        onClick = remember { { state.value = Confirm.SignOut } },
        trailing = RowTrailing.None
    )
    SettingsRow(
        stringResource(R.string.settings_delete_account),
        Icons.Outlined.Delete,
        tint = SettingsTint.danger,
        modifier = Modifier.testTag("settings.deleteAccount"),
        onClick = onDeleteRequest,
        trailing = RowTrailing.None
    )
}

/**
 * The sheet state is cleared before the action runs, so the sheet is already closed if the action
 * navigates away.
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
    // The confirmation closes first, then the container's signOut runs on the given scope.
    confirm.value = null
    coroutineScope.launch {
        container.signOut()
    }
}

private fun openSecuritySettingsAndDismiss(context: Context, state: MutableState<LockAlert?>) {
    // The alert closes before the phone settings open, so it is gone when the user returns.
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
    // The explained flag is persisted and the switch state set to true before the suspend enable,
    // so the switch shows on at once.
    state.value = null
    SettingsFlags.markLockExplained(context)
    lockEnabled.value = true
    coroutineScope.launch {
        container.lock.setEnabled(true)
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
    // The scanner closes right away, then the coroutine hands the link to the overload that takes
    // it as the first argument.
    scanOpen.value = false
    coroutineScope.launch {
        handleScannedLink(link, context, openedChat, container, tabContext, mutableStateOf(null))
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
    // The pending request is cleared before the call, so the approval sheet closes however the
    // call turns out.
    pending.value = null
    coroutineScope.launch {
        // runCatching turns any exception from qrApprove into the failure branch. Success gives a
        // success haptic and the done notice, failure a warning haptic and a notice.
        runCatching { container.api.qrApprove(request.id, seconds) }
            .onSuccess {
                FalconHaptics.success(haptics)
                Notices.show(context.getString(R.string.qr_login_done))
            }
            .onFailure { e ->
                FalconHaptics.warning(haptics)
                // The qr_login_expired text is passed to explain together with the caught
                // exception.
                Notices.show(e.explain(context.getString(R.string.qr_login_expired)))
            }
    }
}

private fun shareLink(context: Context, me: User?, link: String) {
    // The intent sends plain text to any app that accepts it, through the system chooser, which
    // has no title here.
    val sendIntent = Intent("android.intent.action.SEND")
    sendIntent.setType("text/plain")
    val displayName = me?.displayName
    // Prefer a non-blank display name, otherwise fall back to the username
    val subject = displayName?.takeIf { it.isNotBlank() } ?: me?.username
    sendIntent.putExtra("android.intent.extra.SUBJECT", subject)
    // The shared text is the share message, a newline, then the link. For example, the message
    // followed by the link on its own line.
    sendIntent.putExtra(
        "android.intent.extra.TEXT",
        context.getString(R.string.settings_share_message) + "\n" + link
    )
    context.startActivity(Intent.createChooser(sendIntent, null))
}

private fun openPhoneSecuritySettings(context: Context) {
    val primary = Intent("android.settings.SECURITY_SETTINGS")
    val fallback = Intent("android.settings.SETTINGS")
    // If no activity handles the security settings action, the general settings screen opens
    // instead.
    val intent = if (primary.resolveActivity(context.getPackageManager()) == null) fallback else primary
    // Any failure to start the activity is dropped, so a tap never crashes the screen.
    runCatching { context.startActivity(intent) }
}

@Composable
private fun privacyFooter(context: Context, lockAvailable: Boolean): String {
    // The method name is resolved even when the no-lock text is used.
    val methodName = stringResource(lockMethodRes(context))
    val s = if (lockAvailable) {
        stringResource(R.string.settings_privacy_footer_lock, methodName)
    } else {
        stringResource(R.string.settings_privacy_footer_no_lock)
    }
    val sb = StringBuilder().append(s)
    val pushFooter = stringResource(R.string.settings_push_footer)
    // The lock paragraph and the push footer are joined by one blank line, giving for example the
    // lock text with the method name, an empty line, then the push text.
    val result = sb.append("\n\n")
        .append(pushFooter)
        .toString()
    return result
}

private fun lockMethodRes(context: Context): Int {
    // 255 = BIOMETRIC_WEAK, 0 = BIOMETRIC_SUCCESS
    val can = BiometricManager.from(context).canAuthenticate(255) == 0
    // Without a usable biometric, the passcode wording is used.
    if (!can) return R.string.lock_method_passcode
    val pm = context.getPackageManager()
    // Fingerprint is checked before face, so a phone with both features gets the biometric
    // wording.
    return if (pm.hasSystemFeature("android.hardware.fingerprint")) {
        R.string.lock_method_biometric
    } else if (pm.hasSystemFeature("android.hardware.biometrics.face")) {
        R.string.lock_method_face
    } else {
        R.string.lock_method_passcode
    }
}

@Composable
private fun MyLinkRow(address: String, copied: Boolean, onClick: () -> Unit) {
    val c = Falcon.colors
    val src = remember { MutableInteractionSource() }
    // The row's font scaling is capped through CapFontScale, so very large system font sizes do
    // not grow it without limit.
    CapFontScale(1.94f) {
        // The ripple is turned off (indication null) and pressAlpha dims the row while pressed.
        // The same interaction source feeds both.
        Row(
            Modifier.fillMaxWidth().clickable(src, null, onClick = onClick).pressAlpha(src)
                .testTag("profile.myLink").defaultMinSize(minHeight = 52.dp)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(c.accent),
                contentAlignment = Alignment.Center,
            ) {
                // The icon and the title both crossfade on copied over 150 ms, switching together
                // from the link look to the check look.
                Crossfade(targetState = copied, animationSpec = tween(150), label = "linkIcon") { done ->
                    Icon(
                        if (done) Icons.Rounded.Check else Icons.Outlined.Link, contentDescription = null,
                        modifier = Modifier.size(17.dp), tint = c.onAccent)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Crossfade(targetState = copied, animationSpec = tween(150), label = "linkTitle") { done ->
                    Text(
                        stringResource(if (done) R.string.settings_link_copied else R.string.settings_my_link),
                        style = TextStyle(fontSize = 16.sp, lineHeight = 20.sp), color = c.textPrimary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(
                    address,
                    style = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 16.sp),
                    color = c.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    autoSize = 13.sp.shrink(0.77f))
            }
        }
    }
}

@Composable
private fun LockDelayRow(delay: LockDelay, onClick: () -> Unit) {
    val cs = Falcon.colors
    val interaction = remember { MutableInteractionSource() }
    CapFontScale(1.94f) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(interactionSource = interaction, indication = null, onClick = onClick)
                .pressAlpha(interaction)
                .testTag("settings.lockAfter")
                .defaultMinSize(minHeight = 48.dp)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.settings_lock_after),
                style = FalconType.body,
                color = cs.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                stringResource(delay.titleRes),
                style = FalconType.subheadline,
                color = cs.textSecondary,
                autoSize = shrink(15.sp, 0.8f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(6.dp))
            Icon(
                Icons.Rounded.UnfoldMore,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = cs.textSecondary
            )
        }
    }
}

/** Small filled count badge for pending friend requests. */
@Composable
private fun RequestsBadge(count: Int) {
    val cs = Falcon.colors
    // The badge shows only the number. Screen readers get the plural label instead, for example
    // the one-request or many-requests wording for the given count.
    val requestsCountLabel = pluralStringResource(R.plurals.friend_requests_count, count, count)
    Text(
        count.toString(),
        style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold),
        color = cs.onAccent,
        modifier = Modifier.clip(CircleShape)
            .background(cs.accent)
            .padding(horizontal = 7.dp, vertical = 2.dp)
            .semantics { contentDescription = requestsCountLabel },
    )
}

@Composable
private fun Chevron() {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Falcon.colors.textTertiary,
    )
}

/**
 * Read and write the delay menu flag for SettingsGroups, which passes the MutableState in.
 */
private fun isDelayMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDelayMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/** Whether app lock can be used on this phone (a screen lock is set up). */
private fun isAppLockOn(state: MutableState<Boolean>): Boolean = state.value

/**
 * Sets the alert that the screen's alert handling shows. Here it is used only for the Unavailable
 * case.
 */
private fun setLockAlert(state: MutableState<LockAlert>, alert: LockAlert) {
    state.value = alert
}

/** Whether the user has turned app lock on. */
private fun isAppLockRequested(state: State<Boolean>): Boolean = state.value

/**
 * Reads the current delay for LockDelayRow.
 */
private fun currentLockDelay(state: State<LockDelay>): LockDelay = state.value

/**
 * The app-lock switch: off turns the lock off; on needs the phone's screen lock ([state]),
 * otherwise the Unavailable alert shows. [pending] is set while the lock is being turned on.
 */
private fun onAppLockChanged(
    scope: CoroutineScope,
    container: AppContainer,
    state: MutableState<Boolean>,
    alertState: MutableState<LockAlert>,
    pending: MutableState<Boolean>,
    enabled: Boolean,
) {
    // Turning on while state is false shows the alert and leaves pending and the lock untouched.
    // Turning off always goes ahead.
    if (enabled && !state.value) {
        alertState.value = LockAlert.Unavailable
        return
    }
    // Example: turning on sets pending to true, the lock is enabled, then pending goes back to
    // false. Turning off sets pending to false at both steps.
    pending.value = enabled
    scope.launch {
        container.lock.setEnabled(enabled)
        pending.value = false
    }
}

@Composable
private fun menuContent(
    scope: CoroutineScope,
    container: AppContainer,
    delayState: State<LockDelay>,
    menuState: MutableState<Boolean>,
    column: ColumnScope,
) {
    // The menu items are a ColumnScope extension, so the scope passed in from FalconMenu's content
    // is used as the receiver.
    column.LockDelayMenuItems(scope, container, delayState, menuState)
}

/** Shows the new choice at once and saves it; a failure puts the old profile back. */
private fun onHideStoryViewsChanged(container: AppContainer, user: User, scope: CoroutineScope, context: Context, checked: Boolean) {
    container.updateMe(user.copy(hideStoryViews = checked))
    saveSetting(scope, container, context, user) { container.api.updateSettings(hideStoryViews = checked) }
}

private fun onHidePushTextChanged(container: AppContainer, user: User, scope: CoroutineScope, context: Context, checked: Boolean) {
    // The profile is updated in memory first, so the switch changes at once. The unchanged user is
    // passed to saveSetting along with the write through updateFirstSetting.
    container.updateMe(user.copy(hidePushText = checked))
    saveSetting(scope, container, context, user) { updateFirstSetting(container, checked) }
}
