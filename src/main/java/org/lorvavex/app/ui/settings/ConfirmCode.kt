/*
 * Renders a Compose block that asks for a confirmation code for a given action, plus helpers that
 * read account state for footer notes. ConfirmCodeBlock reads and writes a ConfirmCodeState: its
 * send links call myConfirmStart for the first dispatch or myConfirmResend with the earlier
 * confirmId, then store the returned dispatch, its time and an empty code. Countdowns for resend
 * and SMS come from that dispatch time and a once-a-second tick. Failures become a PhoneProblem
 * shown in a banner, and dead-code failures drop the dispatch so the next send starts a new one.
 * accountBlockedNote picks a rate-limit or temporary-account footer from the session and the user.
 */
package org.lorvavex.app.ui.settings

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.OwnSession
import org.lorvavex.app.data.myConfirmResend
import org.lorvavex.app.data.myConfirmStart
import org.lorvavex.app.data.PhoneCodeSent
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.auth.phone.clock
import org.lorvavex.app.ui.auth.phone.PhoneProblem
import org.lorvavex.app.ui.auth.phone.PhoneErrorBanner
import org.lorvavex.app.ui.auth.phone.PhoneLink
import org.lorvavex.app.ui.auth.phone.describe
import org.lorvavex.app.ui.auth.phone.limitDate

/** Codes that mean the code's dead at the server: drop it and send a new one. */
internal val DEAD_CODE = setOf("code_expired", "code_attempts", "ticket_invalid")

/** Whether the signed-in user has no password. */
@Composable
fun rememberNoPassword(app: AppContainer): Boolean {
    // If the user is not loaded yet, me is null and the result is false, so an unknown user is
    // treated as having a password.
    val me by app.me.collectAsState()
    return me?.hasPassword == false
}

/**
 * Keyed on action, so a new action gets a fresh state with no dispatch, typed code or problem.
 * Plain remember keeps it only while this call stays in the composition.
 */
@Composable
fun rememberConfirmCode(action: String): ConfirmCodeState =
    remember(action) { ConfirmCodeState(action) }

/** Whether this problem is about the confirmation code. */
fun PhoneProblem.aboutConfirmCode(): Boolean =
    code in setOf(
        "confirm_invalid", "confirm_required",
        "code_expired", "code_attempts", "too_many_attempts",
    )

/**
 * The confirm-by-code block: prompt, code input, send or resend links,
 * SMS escalation, and the problem.
 *
 * [enabled] gates the links
 */
@Composable
fun ConfirmCodeBlock(
    app: AppContainer,
    state: ConfirmCodeState,
    enabled: Boolean = true,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // The request coroutine in send runs in this scope, which is tied to this block's place in the
    // composition.
    val scope = rememberCoroutineScope()

    // Ticks once a second off the monotonic clock; restarts with each new dispatch
    val now by produceState(SystemClock.elapsedRealtime(), state.sentAt) {
        // Keyed on state.sentAt, so each new dispatch restarts the loop and the countdowns are
        // read against a fresh tick.
        while (true) {
            value = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }

    fun send(via: String) {
        // The busy flag stops a second request from a double tap; every link is also disabled
        // while busy is true.
        if (state.busy) return
        state.busy = true
        // Clear the old problem before the new request so the banner shows only this attempt's
        // result.
        state.problem = null
        scope.launch {
            // Captured before the request. Null means nothing has been sent yet, so start;
            // otherwise resend against this id.
            val prior = state.sent?.confirmId
            runCatching {
                if (prior == null) app.api.myConfirmStart(state.action, via)
                else app.api.myConfirmResend(state.action, prior, via)
            }
                .onSuccess { fresh ->
                    // A resend may omit the id; keep the dispatch's own
                    state.sent = fresh.copy(confirmId = fresh.confirmId ?: prior)
                    // A new sentAt restarts the ticker. The code is cleared because digits typed
                    // for the earlier dispatch do not belong to this one.
                    state.sentAt = SystemClock.elapsedRealtime()
                    state.code = ""
                }
                .onFailure {
                    val problem = PhoneProblem.of(it)
                    state.problem = problem
                    // A dead code is dead at the server too: clear it so the
                    // next send mints a fresh one instead of re-resending this
                    if (prior != null && problem.code in DEAD_CODE) state.sent = null
                }
            // Runs after either branch, so the links unlock whether the request succeeded or
            // failed.
            state.busy = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { testTagsAsResourceId = true }
            .testTag("confirm.block"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.confirm_code_label),
            color = colors.textSecondary,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
        )
        Spacer(Modifier.height(6.dp))

        // Copied into a local so the null check smart-casts; state.sent is a mutable property.
        val sent = state.sent
        if (sent == null) {
            Text(
                stringResource(R.string.confirm_code_intro),
                color = colors.textTertiary,
                style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
            )
            // The first send always asks for delivery to the app.
            PhoneLink(
                stringResource(R.string.confirm_code_send),
                onClick = { send("app") },
                modifier = Modifier.testTag("confirm.send"),
                enabled = enabled && !state.busy,
                15,
            )
        } else {
            // Says where the code went. SMS wording shows the phone number, or an empty string
            // when the dispatch has none.
            Text(
                if (sent.toApp) stringResource(R.string.phone1_confirm_to_app)
                else stringResource(R.string.phone1_code_to_sms, sent.phone ?: ""),
                modifier = Modifier.testTag("confirm.where"),
                color = colors.textSecondary,
                style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
            )
            Spacer(Modifier.height(8.dp))
            Column(
                Modifier.testTag("confirm.code"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Typing filters the input and clears any problem so the banner disappears. For
                // example, pasting "12-34 56" with codeLength 4 leaves "1234".
                LabeledField(
                    label = stringResource(R.string.confirm_code_field),
                    value = state.code,
                    onValueChange = {
                        // Keep ASCII digits only, up to the code's length
                        state.code = it.filter { c -> c in '0'..'9' }.take(sent.codeLength)
                        state.problem = null
                    },
                    keyboardType = KeyboardType.NumberPassword,
                )
            }

            val now0 = now // read at composition; each tick recomposes
            // Both waits use the same tick so the two links agree. A link becomes enabled only
            // when its wait reaches 0.
            val smsWait = state.secondsLeft(now0, sent.smsIn)
            val resendWait = state.secondsLeft(now0, sent.resendIn)

            // SMS escalation exists only for app dispatches that carry smsIn. It shows a countdown
            // until that wait runs out.
            if (sent.toApp && sent.smsIn != null) {
                PhoneLink(
                    if (smsWait > 0) stringResource(R.string.phone1_confirm_sms_in, clock(smsWait))
                    else stringResource(R.string.phone1_confirm_sms),
                    onClick = { send("sms") },
                    modifier = Modifier.testTag("confirm.sms"),
                    enabled = enabled && smsWait == 0 && !state.busy,
                )
            }
            // Resend keeps the current dispatch's channel: app stays app, SMS stays SMS.
            PhoneLink(
                if (resendWait > 0) stringResource(R.string.phone1_code_resend_in, clock(resendWait))
                else stringResource(R.string.phone1_code_resend),
                onClick = { send(if (sent.toApp) "app" else "sms") },
                modifier = Modifier.testTag("confirm.resend"),
                enabled = enabled && resendWait == 0 && !state.busy,
            )
        }

        // Shown under either branch. It is cleared by the next send or by typing in the field.
        state.problem?.let {
            Spacer(Modifier.height(8.dp))
            PhoneErrorBanner(it.describe(context))
        }
    }
}

/**
 * Footer note for a blocked account: the date a rate limit lifts, or the
 * temporary-account note for a passwordless temporary account. Null when
 * neither applies
 */
@Composable
fun accountBlockedNote(
    app: AppContainer,
    /** Whether the temporary-account note may be shown */
    needsConfirm: Boolean = true,
    /** Whether the rate-limit date may be shown */
    limits: Boolean = true,
): String? {
    val session by OwnSession.info.collectAsState()
    val noPassword = rememberNoPassword(app)
    val context = LocalContext.current
    // until is set only while limitedNow() holds, so a stored limit time that is no longer active
    // gives null.
    val until = session.limitedUntilMs.takeIf { session.limitedNow() }
    // Order matters: with both flags true, a limited, passwordless, temporary account gets the
    // rate-limit note, not the temporary-account note.
    return when {
        limits && until != null ->
            context.getString(R.string.limited_footer, limitDate(context, until))

        needsConfirm && noPassword && session.temporary ->
            context.getString(R.string.temp_footer)

        else -> null
    }
}
