/*
 * Drives the login step where the user enters a one-time code, with countdown-gated actions and a
 * "no code" help sheet. PhoneCodeScreen reads everything it shows from PhoneLoginState and reports
 * every user action through its callbacks. It keeps only a few pieces of local state: the sheet
 * flag, a focus requester and a one-second clock. Digits typed into CodeCells and codes pulled
 * from an incoming SMS by SmsConsent and codeFromSms both reach the same onCode callback. While
 * the code has gone somewhere other than the app, SmsConsent registers a broadcast receiver for
 * each send and releases it when the send changes or the screen leaves composition.
 */
package org.lorvavex.app.ui.auth.phone

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

private const val GMS_PACKAGE = "com.google.android.gms"

/**
 * Шаг ввода кода.
 *
 * - [confirmCode] — тексты подтверждения входа, когда код отправлен в приложение.
 * - [onVoice] = `null` — ссылки «звонком» нет.
 *
 * SMS code: `SmsRetriever` (user-consent, без разрешений) вешается сам — код подставится.
 */
@Composable
fun PhoneCodeScreen(
    state: PhoneLoginState,
    onBack: () -> Unit,
    onCode: (String) -> Unit,
    onResend: (voiceCall: Boolean) -> Unit,
    onChangeNumber: () -> Unit,
    onQr: (() -> Unit)?,
    onPassword: (() -> Unit)?,
    onSupport: () -> Unit,
    title: String? = null,
    confirmCode: Boolean = false,
    onVoice: (() -> Unit)? = null,
) {
    val colors = Falcon.colors
    val sent = state.sent
    // Falls back to six cells while nothing has been sent yet, so the field still has a fixed
    // width.
    val codeLength = sent?.codeLength ?: 6
    // rememberSaveable keeps the sheet open across recreation of the screen's saved state.
    var showNoCode by rememberSaveable { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // Один тикер на экран — для всех трёх таймеров.
    val now by produceState(SystemClock.elapsedRealtime()) {
        while (true) {
            value = SystemClock.elapsedRealtime()
            delay(1000)
        }
    }
    // All three counts are computed from the same now value, so they tick together. The code below
    // treats exactly 0 as "action available".
    val resendLeft = state.secondsLeft(now, sent?.resendIn)
    val smsLeft = state.secondsLeft(now, sent?.smsIn)
    val voiceLeft = state.secondsLeft(now, sent?.voiceIn)

    StepScaffold(onBack = onBack, tag = "phone.code.screen") {
        // The first matching branch wins. For example, toApp = true, device = "Tablet" and
        // confirmCode = false give the device variant. With confirmCode = true and toApp = true,
        // the confirm text is chosen even when a device is known. If confirmCode is set but toApp
        // is not, the code falls through to the voice or SMS wording.
        val where = when {
            confirmCode && sent?.toApp == true -> stringResource(R.string.phone1_confirm_to_app)
            sent?.byVoice == true ->
                stringResource(R.string.phone1_code_to_voice, state.maskedPhone)
            sent?.toApp == true && !sent.device.isNullOrBlank() ->
                stringResource(R.string.phone1_code_to_app_device, sent.device)
            sent?.toApp == true -> stringResource(R.string.phone1_code_to_app)
            else -> stringResource(R.string.phone1_code_to_sms, state.maskedPhone)
        }
        StepTitle(title ?: stringResource(R.string.phone1_code_title), null)
        Spacer(Modifier.height(8.dp))
        Text(
            text = where,
            color = colors.textSecondary,
            style = FalconType.subheadline,
            modifier = Modifier.testTag("phone.code.where"),
        )
        // A blank note is treated the same as no note, so the tinted info row is not drawn empty.
        val smsNote = sent?.smsNote?.takeIf { it.isNotBlank() }
        if (smsNote != null) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.accent.copy(alpha = 0.10f))
                    .padding(12.dp)
                    .testTag("phone.code.note"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Info,
                    contentDescription = null,
                    tint = colors.accentLight,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.size(10.dp))
                Text(text = smsNote, color = colors.textPrimary, style = FalconType.subheadline)
            }
        }
        Spacer(Modifier.height(24.dp))

        // The field is controlled: it shows state.code and hands each edit to onCode. Any trimming
        // or validation is left to whoever updates the state.
        CodeCells(
            code = state.code,
            length = codeLength,
            busy = state.busy,
            error = state.problem != null,
            onChange = onCode,
            modifier = Modifier.focusRequester(focus),
        )

        // The banner appears only while a problem is set. The same condition turns every cell
        // border red.
        state.problem?.let {
            Spacer(Modifier.height(14.dp))
            PhoneErrorBanner(it.text())
        }

        Spacer(Modifier.height(22.dp))

        // Shown only for codes delivered to the app that also have an SMS fallback time.
        if (sent?.toApp == true && sent.smsIn != null) {
            // confirmCode picks the confirm wording, and a positive smsLeft adds the countdown.
            // For example, smsLeft = 42 gives clock(42) = "0:42" inside the text.
            val noDeviceText = when {
                confirmCode && smsLeft > 0 ->
                    stringResource(R.string.phone1_confirm_sms_in, clock(smsLeft))
                confirmCode -> stringResource(R.string.phone1_confirm_sms)
                smsLeft > 0 ->
                    stringResource(R.string.phone1_code_no_device_in, clock(smsLeft))
                else -> stringResource(R.string.phone1_code_no_device)
            }
            // The button stays disabled until the SMS countdown reaches zero and no request is
            // running. It calls onResend with true.
            NoDeviceButton(
                text = noDeviceText,
                enabled = smsLeft == 0 && !state.busy,
                onClick = { onResend(true) },
            )
            Spacer(Modifier.height(12.dp))
        }

        // The resend link calls onResend with false, while the sheet and the button above pass
        // true. For example, resendLeft = 75 shows clock(75) = "1:15" and keeps the link disabled.
        PhoneLink(
            text = if (resendLeft > 0) {
                stringResource(R.string.phone1_code_resend_in, clock(resendLeft))
            } else {
                stringResource(R.string.phone1_code_resend)
            },
            onClick = { onResend(false) },
            enabled = resendLeft == 0 && !state.busy,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .testTag("phone.code.resend"),
        )

        // The voice link needs both a handler and a voice time from the server. Otherwise it is
        // not composed at all.
        if (onVoice != null && sent?.voiceIn != null) {
            PhoneLink(
                text = if (voiceLeft > 0) {
                    stringResource(R.string.phone1_code_voice_in, clock(voiceLeft))
                } else {
                    stringResource(R.string.phone1_code_voice)
                },
                onClick = onVoice,
                enabled = voiceLeft == 0 && !state.busy,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .testTag("phone.code.voice"),
            )
        }

        PhoneLink(
            text = stringResource(R.string.phone1_code_change_number),
            onClick = onChangeNumber,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .testTag("phone.code.change"),
        )

        // The spacer takes the leftover height, never less than 16dp, so the "no code" link sits
        // below the other actions.
        Spacer(Modifier.weight(1f).heightIn(min = 16.dp))

        PhoneLink(
            text = stringResource(R.string.phone1_code_no_code),
            onClick = { showNoCode = true },
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .testTag("phone.code.nocode"),
        )
    }

    // Автофокус на поле кода.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Listening is turned on for any send that did not go to the app. Passing sentAt as restart
    // makes each new send register afresh.
    SmsConsent(
        active = sent != null && !sent.toApp,
        restart = state.sentAt,
        length = codeLength,
        onCode = onCode,
    )

    // Every sheet action first clears showNoCode, then forwards to the screen callback. This
    // closes the sheet before navigation or a resend.
    if (showNoCode) {
        NoCodeSheet(
            state = state,
            resendLeft = resendLeft,
            onDismiss = { showNoCode = false },
            onChangeNumber = { showNoCode = false; onChangeNumber() },
            onResend = { showNoCode = false; onResend(true) },
            onQr = onQr?.let { { showNoCode = false; it() } },
            onPassword = onPassword?.let { { showNoCode = false; it() } },
            onSupport = { showNoCode = false; onSupport() },
        )
    }
}

/** `m:ss` для таймеров ожидания. */
fun clock(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

/** Единый [BasicTextField]-cells из N прямоугольников + autofill `SmsOtpCode`. */
@Composable
private fun CodeCells(
    code: String,
    length: Int,
    busy: Boolean,
    error: Boolean,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    // The accessible name includes the expected length, because the visible cells are not read out
    // as text.
    val accessibleName = stringResource(R.string.phone1_code_cells_a11y, length)

    // The real text and cursor are painted transparent. The digits the user sees are drawn by the
    // cells in decorationBox, while the field still receives input, IME and autofill.
    BasicTextField(
        value = code,
        onValueChange = onChange,
        singleLine = true,
        textStyle = TextStyle(color = Color.Transparent),
        cursorBrush = SolidColor(Color.Transparent),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                contentType = ContentType.SmsOtpCode
                contentDescription = accessibleName
            }
            .testTag("phone.code.field"),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The row of cells is capped at 420dp on wide screens. Each cell gets an equal
                // share of that width.
                Row(
                    modifier = Modifier.fillMaxWidth().widthIn(max = 420.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cells beyond code.length stay empty. Characters past length are not drawn in
                    // any cell.
                    repeat(length) { index ->
                        val char = code.getOrNull(index)
                        // Marks the next empty cell. For example, with code = "12" and length 6,
                        // cell 2 is current. With a full code, or while busy, no cell is
                        // highlighted.
                        val isCurrent = index == code.length && !busy
                        // error overrides the current-cell accent, so on a problem all cells get
                        // the same red border.
                        val border = when {
                            error -> colors.danger.copy(alpha = 0.7f)
                            isCurrent -> colors.accent
                            else -> colors.borderLight
                        }
                        // An aspect ratio of 0.82 makes cells taller than wide. For example, a
                        // 50dp-wide cell is about 61dp tall.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(0.82f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.textPrimary.copy(alpha = 0.05f))
                                .border(
                                    width = if (isCurrent) 1.5.dp else 1.dp,
                                    color = border,
                                    shape = RoundedCornerShape(12.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = char?.toString().orEmpty(),
                                color = colors.textPrimary,
                                style = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                }
                // The invisible inner field is stretched over the whole cell row. A tap on any
                // cell therefore lands on the text field and opens the keyboard.
                Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
                    inner()
                }
                // The spinner is drawn over the centre of the cells without hiding them.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp).align(Alignment.Center),
                        color = colors.accent,
                        strokeWidth = 2.dp,
                    )
                }
            }
        },
    )
}

/** Secondary-кнопка «Не приходит код ...» под полем. */
@Composable
private fun NoDeviceButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = Falcon.colors
    val shape = RoundedCornerShape(16.dp)
    // A disabled state is shown by the weaker border alpha (0.25 versus 0.6) and the tertiary text
    // colour, and clickable ignores taps in that state.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, colors.accent.copy(alpha = if (enabled) 0.6f else 0.25f), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag("phone.code.sms"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) colors.accentLight else colors.textTertiary,
            style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
        )
    }
}

/**
 * Шторка «Не приходит код»: проверка номера, «изменить номер», повторная отправка, QR/пароль, поддержка.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun NoCodeSheet(
    state: PhoneLoginState,
    resendLeft: Int,
    onDismiss: () -> Unit,
    onChangeNumber: () -> Unit,
    onResend: () -> Unit,
    onQr: (() -> Unit)?,
    onPassword: (() -> Unit)?,
    onSupport: () -> Unit,
) {
    val colors = Falcon.colors
    // skipPartiallyExpanded opens the sheet fully at once instead of at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.surfaceSecondary,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    ) {
        // testTagsAsResourceId on this column exposes the sheet's testTag values as resource ids
        // for its own subtree. The column scrolls when the rows do not fit above the navigation
        // bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { testTagsAsResourceId = true }
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 16.dp)
                .testTag("phone.nocode.sheet"),
        ) {
            Text(
                text = stringResource(R.string.phone1_nocode_title),
                color = colors.textPrimary,
                style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.padding(horizontal = 24.dp),
            )
            Spacer(Modifier.height(12.dp))

            // The extra info banner appears only when state.russian is true. Its spacer goes with
            // it.
            if (state.russian) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.accent.copy(alpha = 0.10f))
                        .padding(12.dp)
                        .testTag("phone.nocode.russia"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Info,
                        contentDescription = null,
                        tint = colors.accentLight,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.size(10.dp))
                    Text(
                        text = stringResource(R.string.phone1_nocode_russia),
                        color = colors.textPrimary,
                        style = FalconType.subheadline,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            // Shows the formatted typed number when state.national is non-empty, and otherwise the
            // masked phone.
            SheetRow(
                title = stringResource(
                    R.string.phone1_nocode_check,
                    if (state.national.isNotEmpty()) state.input.pretty else state.maskedPhone,
                ),
                subtitle = stringResource(R.string.phone1_code_change_number),
                tag = "phone.nocode.check",
                onClick = onChangeNumber,
            )
            // Enabled depends only on resendLeft, which comes from the screen's ticker, so the
            // sheet's countdown matches the main link.
            SheetRow(
                title = if (resendLeft > 0) {
                    stringResource(R.string.phone1_nocode_resend_in, clock(resendLeft))
                } else {
                    stringResource(R.string.phone1_nocode_resend)
                },
                tag = "phone.nocode.resend",
                enabled = resendLeft == 0,
                onClick = onResend,
            )
            if (onQr != null) {
                SheetRow(
                    title = stringResource(R.string.phone1_sign_in_qr),
                    tag = "phone.nocode.qr",
                    onClick = onQr,
                )
            }
            if (onPassword != null) {
                SheetRow(
                    title = stringResource(R.string.phone1_sign_in_password),
                    tag = "phone.nocode.password",
                    onClick = onPassword,
                )
            }
            SheetRow(
                title = stringResource(R.string.phone1_nocode_support),
                tag = "phone.nocode.support",
                onClick = onSupport,
                divider = false,
            )

            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.phone1_nocode_money),
                color = colors.textTertiary,
                style = FalconType.footnote,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        }
    }
}

/**
 * One tappable row with an optional accent subtitle. The divider is drawn outside the clickable
 * column and inset by 24dp.
 */
@Composable
private fun SheetRow(
    title: String,
    subtitle: String? = null,
    tag: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    divider: Boolean = true,
) {
    val colors = Falcon.colors
    // When enabled is false, clickable drops taps and the title switches to the tertiary colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp)
            .testTag(tag),
    ) {
        Text(
            text = title,
            color = if (enabled) colors.textPrimary else colors.textTertiary,
            style = FalconType.body,
        )
        if (subtitle != null) {
            Spacer(Modifier.height(2.dp))
            Text(text = subtitle, color = colors.accentLight, style = FalconType.footnote)
        }
    }
    // The last row of the sheet passes divider = false, so no line sits above the footnote.
    if (divider) HorizontalDivider(
        modifier = Modifier.padding(start = 24.dp),
        color = colors.border,
        thickness = 0.5.dp,
    )
}

/**
 * Код приходит SMS → сам заполним поле кода: системный
 * диалог «разрешить?» на каждый код, без разрешений и без постоянного ресивера.
 */
@Composable
private fun SmsConsent(active: Boolean, restart: Long, length: Int, onCode: (String) -> Unit) {
    val context = LocalContext.current
    // The launcher callback outlives recompositions. Reading onCode through this state makes it
    // call the newest lambda.
    val latestOnCode by rememberUpdatedState(onCode)
    // Launches the consent activity that SmsConsentReceiver hands over and receives its result
    // here.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // A missing intent or missing extra becomes an empty string, and codeFromSms then finds
        // nothing.
        val message = result.data
            ?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            .orEmpty()
        // Takes the first run of exactly length digits that has no digit next to it. For example,
        // "Code 48213, ref 1234567" with length 5 gives "48213". With length 6, that message gives
        // null, because the seven-digit run is rejected. Nothing is forwarded on null.
        codeFromSms(message, length)?.let(latestOnCode)
    }
    // Keyed on active and restart: a new send disposes the old registration before registering
    // again. When active turns false, the receiver is removed.
    DisposableEffect(active, restart) {
        // Inactive: nothing is registered, so nothing needs cleaning up.
        if (!active) {
            onDispose {}
        } else {
            // Checks the status, the GMS consent activity and the intent's flags before launching.
            val receiver = SmsConsentReceiver(launcher)
            // GMS нет/недоступен — код введут руками (или autofill `SmsOtpCode`).
            val registered = runCatching {
                // startSmsUserConsent is started first, then the receiver is registered. Both sit
                // inside runCatching, so an exception from either call leaves registered false.
                SmsRetriever.getClient(context).startSmsUserConsent(null)
                // The SEND_PERMISSION argument accepts only broadcasts from a sender holding that
                // permission. The receiver is exported because the broadcast comes from outside
                // the app.
                ContextCompat.registerReceiver(
                    context,
                    receiver,
                    IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    SmsRetriever.SEND_PERMISSION,
                    null,
                    ContextCompat.RECEIVER_EXPORTED, // системный GMS, не наш
                )
            }.isSuccess
            // Unregisters only what was actually registered. The extra runCatching absorbs an
            // exception if the receiver is already gone.
            onDispose {
                if (registered) runCatching { context.unregisterReceiver(receiver) }
            }
        }
    }
}

/** Первое отдельно стоящее число нужной длины — это код. */
fun codeFromSms(message: String, length: Int): String? =
    Regex("(?<!\\d)(\\d{$length})(?!\\d)").find(message)?.groupValues?.get(1)
