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
import org.lorvavex.app.design.rememberEnergy
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.push.Notifications
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.LocalTabContext
import org.lorvavex.app.ui.qr.MyQRCodeSheet
import org.lorvavex.app.ui.qr.QRScannerSheet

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
    val c = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    val clipboard = LocalClipboard.current
    val tab = LocalTabContext.current

    val me by app.me.collectAsState()
    val manage by BotsSupport.manage.collectAsState()

    // Keyed on app, so the bot data is fetched again only when the container instance changes.
    LaunchedEffect(app) { BotsSupport.refresh(app.api, app.tokens.currentUserId()) }

    var loading by remember { mutableStateOf(false) }
    var friendCount by remember { mutableStateOf<Int?>(null) }
    var pendingCount by remember { mutableStateOf<Int?>(null) }
    var cacheSize by remember { mutableLongStateOf(0L) }
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    var alert by remember { mutableStateOf<Pair<String, String>?>(null) }
    var linkCopied by remember { mutableStateOf(false) }
    var showLockDelays by remember { mutableStateOf(false) }
    var lockAlert by remember { mutableStateOf<LockAlert?>(null) }

    // Persisted flags are read once, on first composition. After that, the in-memory copy is what
    // the screen uses.
    var lockExplained by remember { mutableStateOf(SettingsFlags.lockExplained(context)) }

    var showMyQr by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var scannedRequest by remember { mutableStateOf<QrLoginRequest?>(null) }

    var phoneReminderHidden by remember { mutableStateOf(SettingsFlags.phoneReminderHidden(context)) }

    var language by remember { mutableStateOf(app.preferences.languageNow()) }

    // Plain is shown until the stored background arrives.
    val background by app.preferences.chatBackground.collectAsState(initial = ChatBackground.Plain)

    // Keyed on context, so the settings object is rebuilt only if the context changes.
    val callSettings = remember(context) { org.lorvavex.app.design.CallQualitySettings.of(context) }
    val callQuality by callSettings.state.collectAsState()

    val energy = rememberEnergy()

    val lockOn by app.lock.enabled.collectAsState(initial = false)
    // These defaults show until the lock flows emit: the lock off, with a half-minute delay.
    val lockDelay by app.lock.delay.collectAsState(initial = org.lorvavex.app.security.LockDelay.HalfMinute)
    var lockAvailable by remember { mutableStateOf(app.lock.available()) }

    var androidNotificationsOn by remember {
        mutableStateOf(Notifications.enabled(context))
    }
    LifecycleResumeEffect(Unit) {
        // Re-checked on resume because the user may set up a screen lock in system settings, which
        // the Unavailable alert opens, and then come back.
        lockAvailable = app.lock.available()
        // The user can turn notifications on or off in system settings while the app is in the
        // background.
        androidNotificationsOn = Notifications.enabled(context)
        language = app.preferences.languageNow()
        onPauseOrDispose { }
    }

    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The granted flag is ignored, and the state is re-read from the same source used
        // everywhere else on this screen.
        androidNotificationsOn = Notifications.enabled(context)
    }

    // Loads the friend counts and the media cache size shown in the list.
    suspend fun reload() {
        loading = true
        // getOrNull keeps the last known count when a call fails. Before the first success the
        // count stays null and the friends row shows no pill.
        app.api.listFriends().getOrNull()?.let { friendCount = it.size }
        app.api.incomingFriendRequests().getOrNull()?.let { pendingCount = it.size }
        cacheSize = deviceMediaCacheBytes(app, org.lorvavex.app.data.VoiceStore.totalBytes())
        loading = false
    }

    LaunchedEffect(Unit) {
        reload()
    }

    LaunchedEffect(Unit) {
        // Reloads on every connected emission that is true while a user is loaded. Because `me` is
        // a delegated State, each check reads its current value, not the one at launch.
        app.socket.connected.collect {
            if (it && me != null) {
                reload()
            }
        }
    }

    LifecycleResumeEffect(Unit) {
        // Other screens add media while this one is paused, so the size is measured again on every
        // resume.
        scope.launch { cacheSize = deviceMediaCacheBytes(app, org.lorvavex.app.data.VoiceStore.totalBytes()) }
        onPauseOrDispose { }
    }

    val listState = rememberLazyListState()
    // scrollToTop works as a counter. The > 0 check skips the starting value so the list doesn't
    // scroll on first composition, and each increment relaunches the effect.
    LaunchedEffect(tab.scrollToTop) { if (tab.scrollToTop > 0) listState.animateScrollToItem(0) }
    val showScrollTop by remember {
        // derivedStateOf recomposes only when the boolean flips, not on every scrolled pixel.
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 }
    }

    // The user is read once into a val, so every check below sees the same snapshot.
    val user = me
    val accountBlocked = accountBlockedNote(app, false)
    // Only an explicit false counts as missing. With no user loaded yet, the reminder stays
    // hidden.
    val phoneMissing = user?.hasPassword == false
    // A blank username counts as none, so no profile link is built and copying does nothing.
    val username = user?.username?.takeIf { it.isNotBlank() }

    // The shown link has no scheme, and the copied one adds https.
    val profileURL = username?.let { "messenger.example/@$it" }

    val profileFullURL = profileURL?.let { "https://$it" }

    Column(
        modifier
            .fillMaxSize()
            .background(c.surface)
            .semantics { testTagsAsResourceId = true },
    ) {
        SettingsTopBar(title = stringResource(R.string.settings_title))
        AnimatedVisibility(
            visible = showScrollTop,
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(150)),
        ) {
            // A hairline under the top bar shows only while the list is scrolled away from the
            // top.
            Box(
                Modifier.fillMaxWidth().height(0.5.dp).background(c.border),
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = 18.dp, bottom = tab.bottomInset + 16.dp),
        ) {
            // A bot account sees only the account group. Its blocked-account note moves to that
            // group's footer instead of the security group's.
            val isBot = user?.kind == "bot"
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
                group(context.getString(R.string.settings_group_privacy)) {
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

                // The blocked note appears under security only for users who are not bots.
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
                group(context.getString(R.string.settings_group_appearance)) {
                    row(
                        icon = { FalconIcon(FalconIcons.Folder, size = 22.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_folders),
                        subtitle = stringResource(R.string.settings_folders_subtitle),
                    ) {
                        onFolders()
                    }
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
                                // restart. LocaleManager exists from API 33 on, and checkNotNull
                                // throws if the service is missing.
                                checkNotNull(context.getSystemService(Context.LOCALE_SERVICE) as LocaleManager)
                                    .applicationLocales = android.os.LocaleList.forLanguageTags(next.key)
                            }
                        },
                    )
                }

                group(
                    context.getString(R.string.settings_group_notifications),
                    footer = if (!androidNotificationsOn) {
                        context.getString(R.string.settings_push_device_off)
                    } else {
                        context.getString(R.string.settings_notifications_footer)
                    },
                ) {
                    // The row stays hidden until the call settings are loaded and carry an H264
                    // preference.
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
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                            val q = callQuality
                            // Tapping the row always selects mode 0 and keeps the current H264
                            // preference.
                            scope.launch { callSettings.saveHd(0, q?.webrtcPrefersH264) }
                        }
                    }

                    row(
                        icon = { FalconIcon(FalconIcons.Bell, size = 16.dp, tint = c.ink) },
                        title = stringResource(R.string.settings_banners),
                        subtitle = stringResource(R.string.settings_banners_subtitle),
                        trailing = {
                            Toggle(
                                checked = Notifications.bannersEnabled.collectAsState().value,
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
                        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                        // Tapping the row only ever turns banners on. Only the toggle turns them
                        // off.
                        Notifications.setBannersEnabled(context, true)
                    }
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
                            // Tapping the row flips energy saving, the same as the toggle.
                            energy.setIsEnabled(!energy.isEnabled)
                        }
                    }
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
                        scope.launch {
                            // Clears the avatar memory cache, then its disk cache, then the voice
                            // store. The size is set to 0 instead of being measured again, and the
                            // next resume measures the real value.
                            org.lorvavex.app.media.AvatarLoaderFactory.get(context).memoryCache?.clear()
                            org.lorvavex.app.media.AvatarLoaderFactory.get(context).diskCache?.clear()
                            org.lorvavex.app.data.VoiceStore.clear()
                            cacheSize = 0
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                        }
                    }
                }
            }

            group(
                context.getString(R.string.settings_group_account),
                footer = if (isBot) accountBlocked else null,
            ) {
                row(
                    icon = { FalconIcon(FalconIcons.Logout, size = 22.dp, tint = c.ink) },
                    title = stringResource(R.string.settings_logout_everywhere),
                    titleColor = c.ink,
                    trailing = {
                        FalconIcon(FalconIcons.ChevronRight, size = 13.dp, tint = c.inkSubtle)
                    },
                ) {
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                    // Logging out everywhere needs confirmation in a sheet before any request is
                    // sent.
                    confirm = Confirm.Everywhere
                }
                if (!isBot) {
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
                row(
                    icon = { FalconIcon(FalconIcons.Signout, size = 22.dp, tint = c.danger) },
                    title = stringResource(R.string.settings_logout),
                    titleColor = c.danger,
                ) {
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                    // Signing out also goes through a confirmation sheet first.
                    confirm = Confirm.SignOut
                }
            }
            item { Spacer(Modifier.height(18.dp)) }
            item {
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

    // Copied to a local val so the `when` can smart-cast. A delegated var cannot be smart-cast.
    val current = confirm
    if (current != null) {
        when (current) {
            Confirm.SignOut -> FalconConfirmSheet(
                actions = listOf(
                    ConfirmAction(stringResource(R.string.settings_logout_confirm), destructive = true) {
                        // onSignOut runs before the sheet state is cleared, in the same click.
                        onSignOut()
                        confirm = null
                    },
                ),
                onDismiss = { confirm = null },
                title = stringResource(R.string.settings_logout_q),
            )
            Confirm.Everywhere -> {
                // stringResource can only be called during composition, so every text the
                // coroutine might show is resolved here first.
                val doneTitle = stringResource(R.string.common_done_title)
                val doneMessage = stringResource(R.string.settings_logout_everywhere_done)
                val failTitle = stringResource(R.string.error_title)
                val failMessage = stringResource(R.string.common_failed_check_connection)
                FalconConfirmSheet(
                    actions = listOf(
                        ConfirmAction(stringResource(R.string.settings_logout_everywhere_confirm), destructive = true) {
                            scope.launch {
                                // The sheet closes before the request starts, so it cannot be
                                // confirmed twice while the call runs. The result is reported
                                // through the separate alert.
                                confirm = null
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
                confirmText = stringResource(R.string.settings_lock_open_phone_settings),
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
                confirmText = stringResource(R.string.action_turn_on),
                onConfirm = {
                    lockExplained = true
                    lockAlert = null
                    SettingsFlags.setLockExplained(context, true)
                    scope.launch { app.lock.setEnabled(true) }
                },
            )
        }
    }

    if (showMyQr) {
        MyQRCodeSheet(
            username = username.orEmpty(),
            name = user?.displayName.orEmpty(),
            onScan = {
                showMyQr = false
                showScanner = true
            },
            onDismiss = { showMyQr = false },
        )
    }

    if (showScanner) {
        QRScannerSheet(
            onScanned = { scan ->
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
            onDismiss = { showScanner = false },
        )
    }

    scannedRequest?.let { req ->
        // Lets the scanned device in for the given number of seconds, or without limit when null.
        fun approve(seconds: Int?) {
            scope.launch {
                // The request is cleared before the call, which closes the sheet. `req` stays
                // captured, so the approval still goes out for the device that was scanned.
                scannedRequest = null
                if (app.api.approveQrLogin(req, seconds).isSuccess) {
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                } else {
                    // On failure the user gets a toast, and the request is already gone, so they
                    // must scan again.
                    Toast.makeText(context, R.string.common_failed_check_connection, Toast.LENGTH_SHORT).show()
                }
            }
        }
        FalconConfirmSheet(
            actions = listOf(
                ConfirmAction(stringResource(R.string.qr_login_hour)) {
                    // Access times are in seconds: 3600 is one hour and 86_400 (24 × 3600) is one
                    // day.
                    approve(3600)
                },
                ConfirmAction(stringResource(R.string.qr_login_day)) {
                    approve(86_400)
                },
                ConfirmAction(stringResource(R.string.qr_login_forever)) {
                    // Null asks for access with no time limit.
                    approve(null)
                },
            ),
            onDismiss = { scannedRequest = null },
            title = stringResource(R.string.qr_login_title),
            message = stringResource(R.string.qr_login_msg, req.device),
        )
    }
}
