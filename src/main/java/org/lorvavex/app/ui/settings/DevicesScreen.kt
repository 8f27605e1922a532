/*
 * Shows the account's sessions in three groups and lets the user close sessions or approve a login
 * from a scanned QR code. DevicesScreen keeps all of its state in remembered Compose variables:
 * the session list, a load error, and flags for the terminate-others sheet, the scanner, a pending
 * QR approval and a result alert. reload fetches the list from app.api, sorts it with sortSessions
 * and passes it to OwnSession. It runs on first composition and again on every resume. Closing a
 * session edits the local list instead of reloading, while a QR approval reloads. SessionRow draws
 * one session, using relativeTime and leftUntil to turn ISO timestamps into text.
 */
package org.lorvavex.app.ui.settings

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.formatDuration
import org.lorvavex.app.data.OwnSession
import org.lorvavex.app.data.QrInfo
import org.lorvavex.app.data.SessionInfo
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.auth.phone.PhoneProblem
import org.lorvavex.app.ui.auth.phone.describe
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.qr.QRScannerSheet
import org.lorvavex.app.ui.qr.ScannedLink

/**
 * «Устройства»: сессии (свежие входы по телефону · это устройство · остальные)
 * и подключение нового устройства по QR.
 */
@Composable
fun DevicesScreen(app: AppContainer, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptics()

    // Null means nothing has loaded yet, which is different from an empty list; the loading and
    // error states below are chosen only while this is null.
    var sessions by remember { mutableStateOf<List<SessionInfo>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var terminateAsk by remember { mutableStateOf(false) }

    // Открыт ли сканер QR.
    var scanning by remember { mutableStateOf(false) }
    // Заявка на вход по QR (id и сведения), ждёт подтверждения; итог — в alertText.
    var approveCode by remember { mutableStateOf<Pair<String, QrInfo>?>(null) }
    // Title and message for the result alert after a QR approval; null hides the alert.
    var alertText by remember { mutableStateOf<Pair<String, String>?>(null) }

    // On success it replaces the list with the sorted copy, clears any error and hands the
    // unsorted server list to OwnSession. On failure it sets error only when no list has loaded
    // yet, so a failed refresh keeps the old list on screen without an error block.
    suspend fun reload() {
        runCatching { app.api.sessions() }
            .onSuccess { list ->
                sessions = sortSessions(list)
                error = null
                OwnSession.apply(list)
            }
            .onFailure { if (sessions == null) error = it.explain(context.getString(R.string.error_load)) }
    }
    LaunchedEffect(Unit) { reload() }
    // Refreshes whenever the screen resumes, for example after returning from another app. The
    // launched job is cancelled on pause or dispose, so a refresh does not keep running after the
    // screen is hidden.
    LifecycleResumeEffect(Unit) {
        val job = scope.launch { reload() }
        onPauseOrDispose { job.cancel() }
    }
    // A non-null note turns off every destructive action below. The "not me" and terminate-others
    // rows are greyed out and lose their click, other sessions get no swipe action, and the note
    // replaces the group footers.
    val blockedMessage = accountBlockedNote(app, needsConfirm = false)
    // These strings are resolved here because stringResource is composable and cannot be called
    // inside the coroutine callbacks that use them.
    val closeFailed = stringResource(R.string.common_failed_check_connection)
    val closedText = stringResource(R.string.devices_closed)

    // Closes one session. On success it removes that id from the local list without asking the
    // server again. On failure, a PhoneProblem with code "session_new" gets its own describe text,
    // and any other error uses explain with the generic connection message as its fallback.
    fun close(session: SessionInfo) {
        scope.launch {
            runCatching { app.api.closeSession(session.id) }
                .onSuccess {
                    FalconHaptics.success(haptic)
                    sessions = sessions?.filter { it.id != session.id }
                    Notices.show(closedText)
                }
                .onFailure { e ->
                    FalconHaptics.warning(haptic)
                    val problem = PhoneProblem.of(e)
                    val message = if (problem.code == "session_new") {
                        problem.describe(context)
                    } else {
                        e.explain(closeFailed)
                    }
                    Notices.show(message)
                }
        }
    }

    Column(modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.devices_title), onBack = onBack)
        // Copied into a local val so the delegated state can be smart-cast to non-null in the else
        // branch.
        val loaded = sessions
        when {
            // The error block appears only when no list has ever loaded, and its retry action runs
            // reload again.
            loaded == null && error != null ->
                ErrorBlock(error!!, { reload() })
            loaded == null -> LoadingCenter()
            else -> {
                // If no session has the current flag, the "this device" group is left out.
                val current = loaded.firstOrNull { it.current }
                // Входы по телефону, ещё ограниченные, — отдельной группой сверху, с «Это не я».
                val phoneNew = loaded.filter { !it.current && it.phoneLogin && !it.limitedUntil.isNullOrBlank() }
                // Excluding phoneNew puts each non-current session in exactly one group.
                val others = loaded.filter { !it.current && it !in phoneNew }
                LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                    // 1) Сверху: телефоновские заявки, что ещё не устарели.
                    if (phoneNew.isNotEmpty()) {
                        // Fixed string keys let the LazyColumn keep each group's state while
                        // groups appear or disappear between reloads.
                        item("phoneNew") {
                            SettingsGroup(
                                header = stringResource(R.string.devices_phone_header),
                                footer = blockedMessage ?: stringResource(R.string.devices_phone_footer),
                            ) {
                                // Each phone session is followed by its own "not me" row, and only
                                // the row after the last session in the group has no divider.
                                phoneNew.forEach { session ->
                                    SessionRow(session, last = false)
                                    SettingsRow(
                                        title = stringResource(R.string.devices_not_me),
                                        icon = Icons.Outlined.Delete,
                                        tint = if (blockedMessage == null) {
                                            SettingsTint.danger
                                        } else {
                                            colors.textTertiary
                                        },
                                        modifier = Modifier.testTag("devices.notMe"),
                                        showDivider = session != phoneNew.last(),
                                        onClick = if (blockedMessage == null) ({ close(session) }) else null,
                                        trailing = RowTrailing.None,
                                    )
                                }
                            }
                        }
                    }
                    // 2) Подключение нового устройства по QR.
                    item("connect") {
                        SettingsGroup(footer = stringResource(R.string.devices_connect_footer)) {
                            SettingsRow(
                                title = stringResource(R.string.devices_connect),
                                icon = Icons.Outlined.QrCodeScanner,
                                tint = SettingsTint.privacy,
                                modifier = Modifier.testTag("devices.connect"),
                                onClick = { scanning = true },
                                showDivider = false,
                                trailing = RowTrailing.None,
                            )
                        }
                    }
                    if (current != null) {
                        // Shown only when a current session exists, and drawn with last = true so
                        // it has no trailing divider.
                        item("current") {
                            SettingsGroup(header = stringResource(R.string.devices_this)) { SessionRow(current, last = true) }
                        }
                    }
                    item("others") {
                        SettingsGroup(
                            header = stringResource(R.string.devices_other),
                            footer = when {
                                others.isNotEmpty() && blockedMessage != null -> blockedMessage
                                others.isEmpty() -> stringResource(R.string.devices_location_footer)
                                else -> stringResource(R.string.devices_swipe_footer) +
                                    "\n\n" +
                                    stringResource(R.string.devices_location_footer)
                            },
                        ) {
                            if (others.isEmpty()) {
                                Text(
                                    stringResource(R.string.devices_none),
                                    Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                                    color = colors.textTertiary,
                                    style = FalconType.subheadline,
                                )
                            } else {
                                val terminateTitle = stringResource(R.string.devices_terminate)
                                // When actions are blocked, a session is a plain row. Otherwise a
                                // swipe reveals a terminate action that calls close. Only the last
                                // row drops its divider, because the terminate-others row follows
                                // it.
                                others.forEachIndexed { index, session ->
                                    if (blockedMessage != null) {
                                        SessionRow(session, last = index == others.lastIndex)
                                    } else {
                                        SwipeRevealRow(
                                            actions = listOf(
                                                SwipeAction(
                                                    terminateTitle,
                                                    Icons.Outlined.Delete,
                                                    colors.danger,
                                                    { close(session) },
                                                ),
                                            ),
                                        ) { SessionRow(session, last = index == others.lastIndex) }
                                    }
                                }
                                // Opens the confirmation sheet through terminateAsk and does not
                                // close anything by itself.
                                SettingsRow(
                                    title = stringResource(R.string.devices_terminate_others),
                                    icon = Icons.Outlined.Delete,
                                    tint = if (blockedMessage == null) {
                                        SettingsTint.danger
                                    } else {
                                        colors.textTertiary
                                    },
                                    modifier = Modifier.testTag("devices.terminateOthers"),
                                    onClick = if (blockedMessage == null) ({ terminateAsk = true }) else null,
                                    showDivider = false,
                                    trailing = RowTrailing.None,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (terminateAsk) {
        val failedCheck = stringResource(R.string.common_failed_check_connection)
        val title = stringResource(R.string.devices_terminate_others)
        // The destructive action hides the sheet first and then starts the requests in the
        // screen's coroutine scope.
        ConfirmAction(title, destructive = true) {
            terminateAsk = false
            scope.launch {
                runCatching {
                    // Closes non-current sessions one after another. The first exception ends the
                    // loop and goes to onFailure. On success, only the current session is kept in
                    // the local list.
                    sessions.orEmpty().filter { !it.current }.forEach { app.api.closeSession(it.id) }
                }
                    .onSuccess {
                        FalconHaptics.success(haptic)
                        sessions = sessions?.filter { it.current }
                    }
                    .onFailure { e ->
                        FalconHaptics.warning(haptic)
                        val problem = PhoneProblem.of(e)
                        val message = if (problem.code == "session_new") {
                            problem.describe(context)
                        } else {
                            e.explain(failedCheck)
                        }
                        Notices.show(message)
                    }
            }
        }.let {
            FalconConfirmSheet(
                listOf(it),
                onDismiss = { terminateAsk = false },
                title = stringResource(R.string.devices_terminate_others_q),
                message = stringResource(R.string.devices_terminate_others_msg),
            )
        }
    }

    // Сканер QR: чужой QR — подсказка, заявка на вход — подтверждаем здесь же.
    if (scanning) {
        val notOurs = stringResource(R.string.scanner_not_ours)
        val failedCheck = stringResource(R.string.common_failed_check_connection)
        // Each scan result closes the scanner first. Only a QrLogin link leads on, and any other
        // link only shows the "not ours" notice.
        QRScannerSheet(
            onLink = { link ->
                scanning = false
                when (link) {
                    is ScannedLink.QrLogin ->
                        scope.launch {
                            // Fetches the details for the scanned login. On success, setting
                            // approveCode opens the approval sheet below.
                            runCatching { app.api.qrInfo(link.id) }
                                .onSuccess { approveCode = link.id to it }
                                .onFailure {
                                    // A cancelled coroutine is rethrown rather than reported to
                                    // the user as a failed check.
                                    if (it is CancellationException) throw it
                                    Notices.show(it.explain(failedCheck))
                                }
                        }
                    else -> Notices.show(notOurs)
                }
            },
            onClose = { scanning = false },
        )
    }

    // Подтверждение входа по QR: навсегда, на час или на сутки.
    approveCode?.let { (id, info) ->
        val doneTitle = stringResource(R.string.common_done_title)
        val doneText = stringResource(R.string.qr_login_done)
        val errorTitle = stringResource(R.string.error_title)
        val failedCheck = stringResource(R.string.common_failed_check_connection)
        // seconds is how long the approval lasts, and null means no limit. approveCode is cleared
        // first so the sheet closes at once. On success the list is reloaded so the new device
        // appears.
        fun approve(seconds: Int?) {
            approveCode = null
            scope.launch {
                runCatching { app.api.qrApprove(id, seconds) }
                    .onSuccess {
                        FalconHaptics.success(haptic)
                        alertText = doneTitle to doneText
                        reload()
                    }
                    .onFailure {
                        FalconHaptics.warning(haptic)
                        alertText = errorTitle to it.explain(failedCheck)
                    }
            }
        }
        // 3600 seconds is one hour and 86400 seconds is one day.
        val actions = listOf(
            ConfirmAction(stringResource(R.string.qr_login_forever)) { approve(null) },
            ConfirmAction(stringResource(R.string.qr_login_hour)) { approve(3600) },
            ConfirmAction(stringResource(R.string.qr_login_day)) { approve(86400) },
        )
        // Null or blank falls back to the "unknown" label here.
        val deviceName = info.device?.takeIf { it.isNotBlank() } ?: stringResource(R.string.devices_unknown)
        // The device name in the message uses the same "unknown" fallback as SessionRow.
        FalconConfirmSheet(
            actions,
            onDismiss = { approveCode = null },
            title = stringResource(R.string.qr_login_title),
            message = stringResource(R.string.qr_login_msg, deviceName),
        )
    }

    // Shows the outcome of the last QR approval until the user dismisses it.
    alertText?.let { (title, message) ->
        FalconAlert(title, onDismiss = { alertText = null }, message = message)
    }
}

/** Одна ячейка сессии. */
@Composable
private fun SessionRow(info: SessionInfo, last: Boolean) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // Иконка по платформе; неизвестная — как iPhone.
    val icon = when (info.platform?.lowercase()) {
        "android" -> Icons.Outlined.PhoneAndroid
        "web" -> Icons.Outlined.Computer
        else -> Icons.Outlined.PhoneIphone
    }
    // Город и страна; страна — названием по коду, если оно есть.
    val place = buildList {
        // Blank parts are skipped, so the joined text may be one part or empty.
        info.city?.takeIf { it.isNotBlank() }?.let(::add)
        info.country?.takeIf { it.isNotBlank() }
            ?.let { code ->
                runCatching { Locale("", code).displayCountry }.getOrNull()?.takeIf { it.isNotBlank() } ?: code
            }?.let(::add)
    }.joinToString(", ")
    val version = info.appVersion?.takeIf { it.isNotBlank() }
    // «Falcon Black 1.2» — по номеру версии приложения; без версии — просто место.
    val line = listOfNotNull(version?.let { "Falcon Black $it" }, place.takeIf { it.isNotBlank() })
        .joinToString(" · ")

    CapFontScale(1.94f) {
        Column(Modifier.fillMaxWidth().background(colors.surfaceSecondary)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                    Icon(icon, null, Modifier.size(20.dp), tint = colors.accent)
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        info.device?.takeIf { it.isNotBlank() } ?: stringResource(R.string.devices_unknown),
                        color = colors.textPrimary,
                        style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    if (line.isNotEmpty()) {
                        Text(line, color = colors.textSecondary, style = FalconType.footnote)
                    }
                    // Текущая — «сейчас здесь», остальные — сколько назад были активны.
                    Text(
                        if (info.current) stringResource(R.string.devices_now_here)
                        else stringResource(
                            R.string.devices_last_active,
                            relativeTime(info.lastActiveAt.orEmpty()),
                        ),
                        color = colors.textTertiary,
                        style = FalconType.caption1,
                    )
                    // Метка входа по телефону.
                    if (info.phoneLogin) {
                        Text(
                            stringResource(R.string.devices_phone_mark),
                            color = colors.accent,
                            style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
                            modifier = Modifier.testTag("devices.phoneMark"),
                        )
                    }
                    // Временный вход: сколько осталось; бессрочный или истёкший — без строки.
                    val seconds = info.expiresAt?.let(::leftUntil)
                    if (seconds != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Outlined.Timer, null, Modifier.size(12.dp), tint = colors.accent)
                            Text(
                                stringResource(R.string.devices_temporary, formatDuration(context, seconds)),
                                color = colors.accent,
                                style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
                            )
                        }
                    }
                }
            }
            // Divider between rows inside a group. The caller passes last for the final row so the
            // group does not end with a line.
            if (!last) SettingsDivider()
        }
    }
}

/** «2 ч назад» из ISO-даты; пусто, если дата не разобралась. */
@Composable
private fun relativeTime(iso: String): String {
    // Empty text is returned when parsing fails. The span is measured against the current clock
    // with one minute as the smallest unit.
    val instant = Dates.parse(iso)?.toInstant() ?: return ""
    return DateUtils.getRelativeTimeSpanString(
        instant.toEpochMilli(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
    ).toString()
}

/** Секунд до [iso] (Dates.parse), или null, если дата не разобралась или уже прошла. */
private fun leftUntil(iso: String): Int? {
    val deadline = Dates.parse(iso)?.toInstant()?.toEpochMilli() ?: return null
    // Integer division drops the fraction. A deadline 90.5 s ahead gives 90, while one 0.8 s ahead
    // gives 0, which is not positive and so becomes null, the same as a deadline already passed.
    return ((deadline - System.currentTimeMillis()) / 1000).takeIf { it > 0 }?.toInt()
}
