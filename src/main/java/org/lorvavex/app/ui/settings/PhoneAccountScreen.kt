/*
 * Shows the phone-number settings screen and runs a small state machine on it: an overview of the
 * current number, a change flow through the Number, Code and then Password or Confirm steps, and a
 * dialog that unlinks the number. All state is remembered Compose state inside PhoneAccountScreen.
 * The nested load, send, askConfirm and verify functions launch server calls on the composition's
 * coroutine scope and write their results back into that state, which recomposes the screen. The
 * form state carries the new number, its code request, the code and the password across steps; the
 * separate confirm state holds a second code used only when the account has no password. verify
 * needs an earlier successful send, because it reads the request id that send stores, and each
 * successful change or unlink reloads the number through load.
 */
package org.lorvavex.app.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MyPhone
import org.lorvavex.app.data.OwnSession
import org.lorvavex.app.data.PhoneInput
import org.lorvavex.app.data.PhoneNumbers
import org.lorvavex.app.data.myConfirmResend
import org.lorvavex.app.data.myConfirmStart
import org.lorvavex.app.data.myPhone
import org.lorvavex.app.data.myPhoneResend
import org.lorvavex.app.data.myPhoneStart
import org.lorvavex.app.data.myPhoneRemove
import org.lorvavex.app.data.myPhoneVerify
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.auth.Field
import org.lorvavex.app.ui.auth.Input
import org.lorvavex.app.ui.auth.phone.PhoneCodeScreen
import org.lorvavex.app.ui.auth.phone.PhoneErrorBanner
import org.lorvavex.app.ui.auth.phone.PhoneLoginState
import org.lorvavex.app.ui.auth.phone.PhoneNumberScreen
import org.lorvavex.app.ui.auth.phone.PhonePasswordScreen
import org.lorvavex.app.ui.auth.phone.PhoneProblem
import org.lorvavex.app.ui.auth.phone.PhoneStep
import org.lorvavex.app.ui.auth.phone.describe
import org.lorvavex.app.ui.common.LocalTabContext
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow

/**
 * Налада нумара тэлефона: агляд, змена нумара (нумар → код → пароль або
 * пацвярджэнне) і адвязка нумара праз дыялог.
 */
@Composable
fun PhoneAccountScreen(
    app: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    ) {
    val colors = Falcon.colors
    // The context is read here because the callbacks below run outside composition, where they
    // look up strings for notices and start the mail activity.
    val context = LocalContext.current
    // Coroutines from this scope are tied to the composition, so calls still running are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
        // Only the "who can see" row uses this, to push its route.
        val tab = LocalTabContext.current

    // This is the region of the first configured locale. It only seeds the form's starting
    // country, because the remember block below runs once and later locale changes do not reach
    // the form.
    val country = LocalConfiguration.current.locales[0].country

    /** Бягучы нумар (`null` — яшчэ не загружаны). */
    var info by remember { mutableStateOf<MyPhone?>(null) }
        // This holds the error from the last load. A successful load clears it, and the overview
        // banner shows it in preference to any form problem.
        var loadProblem by remember { mutableStateOf<PhoneProblem?>(null) }

    /** Крок перамены нумара. */
    var step by remember { mutableStateOf(AccountStep.Overview) }

    /** Форма новага нумара: нумар, код і пароль. */
    var form by remember {
        // The form starts on the Number step with the country that PhoneNumbers.forRegion gives
        // for the locale region. Later steps keep reusing this same state through copy.
        mutableStateOf(PhoneLoginState(PhoneStep.Number, country = PhoneNumbers.forRegion(country)))
    }

    /** Пацвярджэнне змены для акаўнта без пароля. */
    var confirm by remember { mutableStateOf(PhoneLoginState(PhoneStep.Code)) }

    /** Дыялог адвязкі нумара. */
    var showUnlink by remember { mutableStateOf(false) }
    // This holds the password typed in the unlink dialog. It is cleared each time the dialog
    // opens.
    var unlinkPassword by remember { mutableStateOf("") }
    // This is true while the remove call runs. It disables the confirm button and stops the dialog
    // from being dismissed by onDismissRequest.
    var unlinkBusy by remember { mutableStateOf(false) }
    // This holds the error shown inside the unlink dialog. Typing in the password field clears it.
    var unlinkProblem by remember { mutableStateOf<PhoneProblem?>(null) }

    // load fetches the current number into info. It runs on first composition and again after a
    // successful change or unlink. A failure keeps the old info and only sets loadProblem.
    fun load() {
        scope.launch {
            runCatching { app.api.myPhone() }
                .onSuccess {
                    info = it
                    loadProblem = null
                }
                .onFailure { loadProblem = PhoneProblem.of(it) }
        }
    }

    // send asks the server to send a code to the given E.164 number. It is used both for a new
    // number from the Number step and to re-verify the existing unverified number from the
    // overview.
    fun send(e164: String) {
        // Setting busy first lets every caller check form.busy and ignore repeat taps while the
        // request is in flight.
        form = form.copy(busy = true, problem = null)
        scope.launch {
            runCatching { app.api.myPhoneStart(e164) }
                .onSuccess { sent ->
                    form = form.copy(
                        busy = false,
                        sent = sent,
                        sentAt = SystemClock.elapsedRealtime(),
                        code = "",
                        password = "",
                    )
                    // The step changes only on success. A failure leaves the user on the step they
                    // came from, with the problem stored in form. On the overview, that problem
                    // appears in the banner.
                    step = AccountStep.Code
                }
                .onFailure { form = form.copy(busy = false, problem = PhoneProblem.of(it)) }
        }
    }

    // Акаўнт без пароля пацвярджае змену асобным кодам.
    fun askConfirm() {
        form = form.copy(busy = true, problem = null)
        // If this fails, the typed code is cleared and the step stays on Code. Typing a full code
        // again calls askConfirm again.
        scope.launch {
            runCatching { app.api.myConfirmStart("phone") }
                .onSuccess { sent ->
                    form = form.copy(busy = false)
                    // A fresh state replaces the whole confirm state, so an old confirm code,
                    // problem or busy flag never carries over.
                    confirm = PhoneLoginState(PhoneStep.Code, sent = sent, sentAt = SystemClock.elapsedRealtime())
                    step = AccountStep.Confirm
                }
                .onFailure { form = form.copy(busy = false, problem = PhoneProblem.of(it), code = "") }
        }
    }

    // verify submits the code for the new number together with either the account password or the
    // confirm code. It is called from the Password step's submit and when the confirm code is
    // complete.
    fun verify() {
        // Without a stored request id there is nothing to verify, so verify returns without
        // changing any state.
        val id = form.sent?.requestId ?: return
        // Без пароля на акаўнце пароль не шлём, замест яго — код пацвярджэння.
        val password = if (info?.hasPassword == false) null else form.password
        // The confirm id is used only when info is loaded and reports no password. If info is
        // still null, the password is sent and the confirm fields are null. If hasPassword is
        // false, password is null and the confirm id and code go instead.
        val confirmId = confirm.sent?.confirmId?.takeIf { info?.hasPassword == false }
        // confirmCode is non-null exactly when confirmId is, so the server always gets the two
        // together or neither.
        val confirmCode = if (confirmId == null) null else confirm.code
        form = form.copy(busy = true, problem = null)
        // The confirm state is marked busy only on the confirm path, so only the Confirm screen
        // ignores input while waiting.
        confirm = confirm.copy(busy = confirmId != null)
        scope.launch {
            // form.code here is still the code that was entered, because the copy above changed
            // only busy and problem.
            runCatching { app.api.myPhoneVerify(id, form.code, password, confirmId, confirmCode) }
                .onSuccess { verified ->
                    verified.user?.let { app.updateMe(it) }
                    // Code and password are wiped on success so that a later change starts empty.
                    form = form.copy(busy = false, code = "", password = "")
                    step = AccountStep.Overview
                    Notices.show(context.getString(R.string.phone1_settings_done))
                    load()
                }
                .onFailure { e ->
                    val problem = PhoneProblem.of(e)
                    // The confirm busy flag is cleared on every failure before the branch below
                    // decides where the problem is shown.
                    confirm = confirm.copy(busy = false)
                    // The branch chooses which screen shows the error. For example,
                    // "password_invalid" keeps the Password step, "confirm_invalid" keeps the
                    // Confirm step, and any other code falls back to Code.
                    when (problem.code) {
                        "password_invalid" -> {
                            // step is not changed, so the user stays on Password with an empty
                            // field and the problem shown.
                            form = form.copy(busy = false, problem = problem, password = "")
                        }
                        "confirm_invalid", "confirm_required" -> {
                            form = form.copy(busy = false)
                            // The problem goes to the confirm state, which the Confirm screen
                            // renders. Clearing its code means a new complete code calls verify
                            // again.
                            confirm = confirm.copy(problem = problem, code = "")
                        }
                        else -> {
                            form = form.copy(busy = false, problem = problem, code = "")
                            // The code is cleared and the user goes back to Code. Entering a full
                            // code again repeats the Password or Confirm route.
                            step = AccountStep.Code
                        }
                    }
                }
        }
    }

    // Keyed on Unit, this runs once when the screen enters composition.
    LaunchedEffect(Unit) { load() }
    // The session refresh runs in its own effect, so it does not wait for the number load.
    LaunchedEffect(Unit) { OwnSession.refresh(app.api) }
    // A non-null note disables the change and unlink rows and is shown under the number.
    val blocked = accountBlockedNote(app)

    // Назад вядзе на папярэдні крок змены, з агляду — па-за экран.
    BackHandler(enabled = step != AccountStep.Overview) {
        // For example, back on Password or Confirm returns to Code, back on Code returns to
        // Number, and back on Number returns to Overview. On Overview the handler is disabled, so
        // back leaves the screen.
        step =
            when (step) {
                AccountStep.Confirm, AccountStep.Password -> AccountStep.Code
                AccountStep.Code -> AccountStep.Number
                else -> AccountStep.Overview
            }
    }

    // Each step replaces the whole screen, so only one of these branches is composed at a time.
    when (step) {
        AccountStep.Overview -> {
            // testTagsAsResourceId exposes the testTag values below as resource ids for UI
            // automation.
            Column(
                modifier
                    .fillMaxSize()
                    .background(colors.surface)
                    .semantics { testTagsAsResourceId = true },
            ) {
                SettingsTopBar(stringResource(R.string.privacy_item_phone), onBack = onBack)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 32.dp),
                ) {
                    item(key = "number") {
                        val phone = info
                        // A blank phone string counts as no number, both for the label and for the
                        // footer.
                        val number = phone?.phone?.takeIf { it.isNotBlank() }
                        // The footer is null while info is still loading, so no status text
                        // appears before the first load finishes.
                        val footer = when {
                            phone == null -> null
                            number == null -> stringResource(R.string.phone1_settings_footer_none)
                            phone.verified -> stringResource(R.string.phone1_settings_footer_verified)
                            else -> stringResource(R.string.phone1_settings_footer_unverified)
                        }
                        SettingsGroup(footer = footer) {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 14.dp)
                                    .testTag("phone.account.number"),
                            ) {
                                // A number is formatted through pretty, and the missing-number
                                // text uses the secondary color.
                                Text(
                                    number?.let { pretty(it) } ?: stringResource(R.string.phone1_settings_none),
                                    color =
                                        if (number != null) {
                                            colors.textPrimary
                                        } else {
                                            colors.textSecondary
                                        },
                                    style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold),
                                )
                                // The status line appears only once info is loaded and a non-blank
                                // number exists.
                                if (phone != null && number != null) {
                                    Spacer(Modifier.height(6.dp))
                                    if (phone.verified) {
                                        Row(
                                            Modifier.testTag("phone.account.verified"),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Icon(
                                                Icons.Filled.CheckCircle,
                                                contentDescription = null,
                                                modifier = Modifier.size(16.dp),
                                                tint = colors.accent,
                                            )
                                            Spacer(Modifier.width(6.dp))
                                            Text(
                                                stringResource(R.string.phone1_settings_verified),
                                                color = colors.accentLight,
                                                style = FalconType.subheadline,
                                            )
                                        }
                                    } else {
                                        // Неверыфікаваны нумар: націск зноў шле код на яго.
                                        Row(
                                            Modifier
                                                .clip(RoundedCornerShape(8.dp))
                                                .clickable(enabled = !form.busy) {
                                                    form = form.copy(problem = null)
                                                    // This resends a code to the current number. On
                                                    // success it opens the Code step for that request,
                                                    // and the same verify path then confirms it.
                                                    send(number)
                                                }
                                                .testTag("phone.account.verify"),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Icon(
                                                Icons.Outlined.ErrorOutline,
                                                contentDescription = null,
                                                modifier = Modifier.size(16.dp),
                                                tint = colors.dangerText,
                                            )
                                            Spacer(Modifier.width(6.dp))
                                            Text(
                                                stringResource(R.string.phone1_settings_unverified),
                                                color = colors.accentLight,
                                                style = FalconType.subheadline,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The note is its own list item so that it sits between the number and the
                    // actions.
                    if (blocked != null) {
                        item(key = "blocked") {
                            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                                BlockedNote(blocked)
                            }
                        }
                    }
                    // A load error wins over a form error, so only one banner shows at a time.
                    val problem = loadProblem ?: form.problem
                    if (problem != null) {
                        item(key = "problem") {
                            PhoneErrorBanner(
                                problem.describe(context),
                                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            )
                        }
                    }
                    item(key = "actions") {
                        val phone = info
                        val number = phone?.phone?.takeIf { it.isNotBlank() }
                        val footer =
                            if (phone != null && number != null && phone.verified && !phone.hasPassword) {
                                // This footer shows for a verified number on an account without a
                                // password, which is the same case in which the unlink row below
                                // is disabled.
                                stringResource(R.string.phone1_settings_unlink_no_password)
                            } else {
                                null
                            }
                        SettingsGroup(footer = footer) {
                            SettingsRow(
                                stringResource(
                                    if (number == null) R.string.phone1_settings_add else R.string.phone1_settings_change,
                                ),
                                Icons.Outlined.Edit,
                                if (blocked == null) colors.accent else colors.textTertiary,
                                Modifier.testTag("phone.account.change"),
                                if (blocked == null) {
                                    {
                                        // The country is kept, but the old number, problem and
                                        // request are dropped, so a stale request id can never
                                        // reach verify.
                                        form = form.copy(national = "", problem = null, sent = null)
                                        step = AccountStep.Number
                                    }
                                } else {
                                    // When the account is blocked, no click handler is passed and
                                    // the row is drawn in the tertiary color.
                                    null
                                },
                                showDivider = number != null,
                            )
                            // The unlink row exists only when there is a number. showDivider above
                            // follows the same condition.
                            if (number != null) {
                                // Адвязаць можна, калі сэрвер дазваляе і верыфікаваны нумар не застаецца адзіным уваходам.
                                val canUnlink =
                                    blocked == null && phone != null && phone.canUnlink &&
                                        (!phone.verified || phone.hasPassword)
                                // For example, a verified number on an account without a password
                                // gives canUnlink false, even when the server sets canUnlink.
                                SettingsRow(
                                    stringResource(R.string.phone1_settings_unlink),
                                    Icons.Outlined.LinkOff,
                                    if (canUnlink) colors.danger else colors.textTertiary,
                                    Modifier.testTag("phone.account.unlink"),
                                    if (canUnlink) {
                                        {
                                            unlinkPassword = ""
                                            unlinkProblem = null
                                            // The password and problem are reset before the dialog
                                            // opens, so nothing from an earlier attempt shows.
                                            showUnlink = true
                                        }
                                    } else {
                                        null
                                    },
                                )
                            }
                        }
                    }
                    // This row opens the phone privacy setting through the tab's navigation stack.
                    item(key = "who") {
                        SettingsGroup {
                            SettingsRow(
                                stringResource(R.string.privacy_q_phone),
                                Icons.Outlined.Visibility,
                                colors.accent,
                                Modifier.testTag("phone.account.who"),
                                { tab.push("privacy/phone") },
                                showDivider = false,
                            )
                        }
                    }
                }
            }
        }

        // The first callback cancels back to the overview, the second handles typing, the third
        // handles a country pick and the fourth submits.
        AccountStep.Number ->
            PhoneNumberScreen(
                form,
                { step = AccountStep.Overview },
                { text ->
                    val (input, hint) = PhoneNumbers.typing(text, form.country)
                    // The typed text is parsed against the current country. The country is then
                    // overwritten from the parse result, so typing can switch it, and the hint is
                    // kept in raw.
                    form = form.copy(country = input.country, national = input.national, raw = hint, problem = null)
                },
                { picked ->
                    form = form.copy(
                        country = picked,
                        national = form.national.take(picked.max),
                        raw = null,
                        problem = null,
                    )
                },
                {
                    // Submit does nothing until the parsed number is complete and no request is in
                    // flight.
                    if (form.input.complete && !form.busy) {
                        send(form.input.e164)
                    }
                },
                null,
                stringResource(R.string.phone1_settings_new_title),
                stringResource(R.string.phone1_settings_new_text),
            )

        // Back here returns to Number, and the new number can still be edited there.
        AccountStep.Code ->
            PhoneCodeScreen(
                form,
                { step = AccountStep.Number },
                { text ->
                    if (!form.busy) {
                        // When the server gives no code length, 6 is used. For example, typing
                        // "12a34567" keeps "123456".
                        val max = form.sent?.codeLength ?: 6
                        val kept = text.filter { c -> c in '0'..'9' }.take(max)
                        form = form.copy(code = kept, problem = null)
                        // Увесь код набраны: без пароля на акаўнце — пацвярджэнне, інакш — пароль.
                        if (kept.length == max) {
                            val phone = info
                            if (phone != null && !phone.hasPassword) {
                                // A loaded account without a password needs a separate confirm
                                // code before verify. If info is still null, the flow goes to
                                // Password.
                                askConfirm()
                            } else {
                                step = AccountStep.Password
                            }
                        }
                    }
                },
                { _ ->
                    val id = form.sent?.requestId
                    // A resend needs the existing request id. The callback's argument is ignored
                    // here.
                    if (id != null) {
                        form = form.copy(busy = true, problem = null)
                        scope.launch {
                            runCatching { app.api.myPhoneResend(id) }
                                .onSuccess { sent ->
                                    form = form.copy(busy = false, sent = sent, sentAt = SystemClock.elapsedRealtime())
                                }
                                .onFailure { form = form.copy(busy = false, problem = PhoneProblem.of(it)) }
                        }
                    }
                },
                { step = AccountStep.Number },
                null,
                null,
                {
                    // runCatching stops a missing mail app from crashing the screen, because
                    // startActivity then throws.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example")),
                        )
                    }
                },
                stringResource(R.string.phone1_settings_code_title),
            )

        AccountStep.Password ->
            PhonePasswordScreen(
                form,
                {
                    // Clearing the code matters: the Code step moves forward only when a full code
                    // is typed again.
                    step = AccountStep.Code
                    form = form.copy(code = "")
                },
                { text -> form = form.copy(password = text, problem = null) },
                {
                    // verify runs only with a non-empty password and no request in flight.
                    if (form.password.isNotEmpty() && !form.busy) {
                        verify()
                    }
                },
                stringResource(R.string.phone1_settings_password_text),
                stringResource(R.string.phone1_settings_confirm),
            )

        AccountStep.Confirm ->
            PhoneCodeScreen(
                confirm,
                {
                    // Leaving Confirm clears the number's code, so completing it again requests a
                    // fresh confirm code through askConfirm.
                    step = AccountStep.Code
                    form = form.copy(code = "")
                },
                { text ->
                    if (!confirm.busy) {
                        // This applies the same digit filtering and length cap as the Code step,
                        // but to the confirm state.
                        val max = confirm.sent?.codeLength ?: 6
                        val kept = text.filter { c -> c in '0'..'9' }.take(max)
                        confirm = confirm.copy(code = kept, problem = null)
                        // A complete confirm code submits at once through verify, which sends both
                        // codes.
                        if (kept.length == max) verify()
                    }
                },
                { bySms ->
                    val confirmId = confirm.sent?.confirmId
                    if (confirmId != null) {
                        // The app channel is chosen only when the user did not ask for SMS and the
                        // last send says it went to the app. For example, bySms false with toApp
                        // true gives "app", and every other case gives "sms".
                        val channel = if (!bySms && confirm.sent?.toApp == true) "app" else "sms"
                        confirm = confirm.copy(busy = true, problem = null)
                        scope.launch {
                            // A successful resend replaces the confirm send info, so later resends
                            // and verify use the returned confirmId.
                            runCatching { app.api.myConfirmResend("phone", confirmId, channel) }
                                .onSuccess { sent ->
                                    confirm = confirm.copy(
                                        busy = false,
                                        sent = sent,
                                        sentAt = SystemClock.elapsedRealtime(),
                                    )
                                }
                                .onFailure { confirm = confirm.copy(busy = false, problem = PhoneProblem.of(it)) }
                        }
                    }
                },
                { step = AccountStep.Number },
                null,
                null,
                {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example")),
                        )
                    }
                },
                stringResource(R.string.phone1_confirm_title),
                true,
            )
    }

    if (showUnlink) {
        // Пароль патрэбны, калі нумар верыфікаваны і на акаўнце ёсць пароль.
        val needsPassword = info?.verified == true && info?.hasPassword != false
        // If info is null, needsPassword is false, so no password field is shown and the remove
        // call gets null.
        AlertDialog(
            onDismissRequest = { if (!unlinkBusy) showUnlink = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        unlinkBusy = true
                        scope.launch {
                            // The typed password is sent only when needsPassword is true;
                            // otherwise null is passed.
                            runCatching { app.api.myPhoneRemove(if (needsPassword) unlinkPassword else null) }
                                .onSuccess {
                                    // On success the dialog closes and the number is reloaded. On
                                    // failure the dialog stays open and shows the problem.
                                    showUnlink = false
                                    Notices.show(context.getString(R.string.phone1_unlink_done))
                                    load()
                                }
                                .onFailure { unlinkProblem = PhoneProblem.of(it) }
                            // busy is reset after either outcome, which re-enables the buttons for
                            // another try.
                            unlinkBusy = false
                        }
                    },
                    modifier = Modifier.testTag("phone.unlink.confirm"),
                    enabled = !unlinkBusy && (!needsPassword || unlinkPassword.isNotEmpty()),
                ) {
                    Text(stringResource(R.string.phone1_settings_unlink), color = colors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { showUnlink = false }) {
                    Text(stringResource(R.string.action_cancel), color = colors.accent)
                }
            },
            title = {
                Text(
                    stringResource(R.string.phone1_unlink_title),
                    color = colors.textPrimary,
                    style = FalconType.headline,
                )
            },
            text = {
                Column {
                    Text(
                        stringResource(R.string.phone1_unlink_text),
                        color = colors.textSecondary,
                        style = FalconType.footnote,
                    )
                    // The password field appears only in the case where the remove call receives
                    // the password.
                    if (needsPassword) {
                        Spacer(Modifier.height(14.dp))
                        Field(stringResource(R.string.auth_password)) {
                            Input(
                                unlinkPassword,
                                {
                                    unlinkPassword = it
                                    // Editing the password hides the previous error.
                                    unlinkProblem = null
                                },
                                stringResource(R.string.auth_password_placeholder),
                                ImeAction.Done,
                                Modifier.testTag("phone.unlink.password"),
                                true,
                            )
                        }
                    }
                    unlinkProblem?.let { problem ->
                        Spacer(Modifier.height(10.dp))
                        PhoneErrorBanner(problem.describe(context))
                    }
                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = colors.surfaceSecondary,
        )
    }

}

/** Фармат нумара паводле кода краіны; калі краіна не пазнаная — агульны фармат. */
private fun pretty(e164: String): String {
    // Non-digits such as '+', spaces and dashes are dropped before the dial-code lookup. For
    // example, "+1 (555) 010-0000" becomes "15550100000".
    val digits = e164.filter { it.isDigit() }
    // When byDial finds no match, the original string goes to prettyPhone unchanged.
    val hit = PhoneNumbers.byDial(digits) ?: return prettyPhone(e164)
    // The two parts returned by byDial build a PhoneInput, and its pretty form is returned.
    return PhoneInput(hit.first, hit.second).pretty
}
