/*
 * Composable screens for the later steps of a phone sign-in: a two-factor code, attaching an
 * existing account, entering a password, and signing in by QR code. The first three screens hold
 * no state of their own. They draw fields from a PhoneLoginState and send every edit and submit
 * back through callbacks, so the caller owns the values and the validation. QrLoginScreen keeps
 * its own state: a LaunchedEffect opens a QR session, polls it, and passes the token and user to
 * onSignedIn once the session is approved. Every screen is wrapped in StepScaffold with its own
 * test tag.
 */
package org.lorvavex.app.ui.auth.phone

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.QrStart
import org.lorvavex.app.data.User
import org.lorvavex.app.data.qrStart
import org.lorvavex.app.data.qrStatus
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.auth.Field
import org.lorvavex.app.ui.auth.Input
import org.lorvavex.app.ui.auth.SubmitButton
import org.lorvavex.app.ui.auth.TwoFactorStep
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.qr.QRCode

@Composable fun PhoneTwoFactorScreen(
    state: PhoneLoginState,
    onBack: () -> Unit,
    onCode: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val context = LocalContext.current
    StepScaffold(onBack, "phone.twofactor.screen") {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The shared TwoFactorStep takes a Failure, so state.problem is wrapped in an
            // ApiException with code 0 and a message from describe(context), with
            // auth_error_network as the fallback string resource; a null problem passes null and
            // no error is shown.
            TwoFactorStep(
                state.twoFactorCode, state.busy, state.problem?.let { Failure(ApiException(0, it.describe(context)), R.string.auth_error_network) },
                onCode, onSubmit, onBack,
            )
        }
    }
}

/**
 * canSubmit comes from the caller rather than being derived here, because the required fields
 * change depending on whether an attach ticket exists.
 */
@Composable fun PhoneAttachScreen(
    state: PhoneLoginState,
    canSubmit: Boolean,
    onBack: () -> Unit,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
    onCode: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    StepScaffold(onBack, "phone.attach.screen") {
        StepTitle(stringResource(R.string.phone1_attach_title), stringResource(R.string.phone1_attach_text, state.maskedPhone))
        Spacer(Modifier.height(24.dp))
        Field(stringResource(R.string.auth_nickname)) {
            Input(
                state.attachUsername, onUsername, "username", ImeAction.Next,
                Modifier.testTag("phone.attach.username"),
            )
        }
        Spacer(Modifier.height(16.dp))
        Field(stringResource(R.string.auth_password)) {
            // With a ticket, the password's IME action is Next so the keyboard moves on to the
            // code field; without one, Go submits directly from the password field.
            Input(
                state.attachPassword, onPassword, stringResource(R.string.auth_password_placeholder),
                if (state.attachTicket != null) ImeAction.Next else ImeAction.Go,
                Modifier.testTag("phone.attach.password"),
                password = true, onGo = onSubmit,
            )
        }
        // The code field appears only after state.attachTicket is set, so a first attempt asks for
        // just a nickname and password.
        if (state.attachTicket != null) {
            Spacer(Modifier.height(16.dp))
            Field(stringResource(R.string.auth_code)) {
                Input(
                    state.attachCode, onCode, "000000", ImeAction.Go,
                    Modifier.testTag("phone.attach.code"), keyboardType = KeyboardType.Number, onGo = onSubmit,
                )
            }
        }
        // The banner and its spacer are drawn only while a problem is set, so the layout shifts by
        // 14dp when an error appears.
        state.problem?.let {
            Spacer(Modifier.height(14.dp))
            PhoneErrorBanner(it.text())
        }
        Spacer(Modifier.height(24.dp))
        SubmitButton(
            stringResource(R.string.phone1_attach_submit), state.busy, canSubmit, onSubmit,
            Modifier.testTag("phone.attach.submit"), arrow = true,
        )
    }
}

/**
 * text and button replace the default description and button label when they are not null, which
 * lets this screen serve other password prompts.
 */
@Composable fun PhonePasswordScreen(
    state: PhoneLoginState,
    onBack: () -> Unit,
    onPassword: (String) -> Unit,
    onSubmit: () -> Unit,
    text: String? = null, button: String? = null,
) {
    StepScaffold(onBack, "phone.password.screen") {
        StepTitle(stringResource(R.string.phone1_password_title), text ?: stringResource(R.string.phone1_password_text))
        Spacer(Modifier.height(24.dp))
        Field(stringResource(R.string.auth_password)) {
            Input(
                state.password, onPassword, stringResource(R.string.auth_password_placeholder), ImeAction.Go,
                Modifier.testTag("phone.password.field"), password = true, onGo = onSubmit,
            )
        }
        state.problem?.let {
            Spacer(Modifier.height(14.dp))
            PhoneErrorBanner(it.text())
        }
        Spacer(Modifier.height(24.dp))
        // Submit is enabled only when the password is non-empty; a busy state is passed on to
        // SubmitButton separately.
        SubmitButton(
            button ?: stringResource(R.string.auth_sign_in), state.busy, state.password.isNotEmpty(), onSubmit,
            Modifier.testTag("phone.password.submit"), arrow = true,
        )

    }
}

@Composable fun QrLoginScreen(
    app: AppContainer,
    onBack: () -> Unit,
    onSignedIn: (String, User) -> Unit,
) {
    val c = Falcon.colors
    // start holds the session behind the QR code currently shown, and stays on the old one until a
    // new request succeeds; hiccup records that the last request failed.
    var start: QrStart? by remember { mutableStateOf(null) }
    var hiccup by remember { mutableStateOf(false) }
    // The effect below is keyed on Unit and runs for as long as the screen is shown, so it reads
    // the callback through rememberUpdatedState to always call the latest onSignedIn without
    // restarting.
    val currentOnLoggedIn by rememberUpdatedState(onSignedIn)
    // Issues a fresh code and polls it until it is approved. An expired
    // code or a failed request just starts over.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                val s = app.api.qrStart()
                start = s
                hiccup = false
                // expiresIn is in seconds and is turned into an absolute time in milliseconds; for
                // example, expiresIn = 120 gives a deadline 120000 ms away, which allows about 60
                // polls at 2 s each, fewer once request time is counted.
                val deadline = System.currentTimeMillis() + s.expiresIn * 1000L
                while (System.currentTimeMillis() < deadline) {
                    delay(2000)
                    val status = app.api.qrStatus(s.id, s.secret)
                    if (status.status == "approved") {
                        val token = status.token
                        val user = status.user
                        // An approved status missing a token or user is not treated as success;
                        // polling goes on until the deadline.
                        if (token != null && user != null) {
                            currentOnLoggedIn(token, user)
                            return@LaunchedEffect
                        }
                    } else if (status.status == "expired") {
                        // Leaving only the inner loop sends control back to the outer loop, which
                        // requests a fresh code; reaching the deadline does the same.
                        break
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so that leaving the composition stops the loop instead
                // of being counted as a failed request.
                throw e
            } catch (_: Exception) {
                // Any other failure shows the retry note and waits 3 s before a new code is
                // requested; the old image stays in place meanwhile.
                hiccup = true
                delay(3000)
            }
        }
    }
    StepScaffold(onBack, "phone.qr.screen") {
        StepTitle(stringResource(R.string.phone1_qr_title), stringResource(R.string.phone1_qr_text))
        Spacer(Modifier.height(24.dp))
        val codeStart = start
        val codeStartID = codeStart?.id
        // Keyed on the session id, so the bitmap is rebuilt only when a new session arrives, not
        // on each recomposition; the URL it encodes carries that id.
        val bitmap = remember(codeStartID) {
            start?.let { QRCode.bitmap("https://app.example/qr/${it.id}", 720) }
        }
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 260.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .padding(14.dp)
                .heightIn(min = 200.dp)
                .testTag("phone.qr.code"),
            contentAlignment = Alignment.Center,
        ) {
            // Until the first session arrives there is no bitmap, so a spinner fills the white
            // box.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.phone1_qr_a11y),
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                    filterQuality = FilterQuality.None, // QR modules must stay crisp
                )
            } else {
                CircularProgressIndicator(Modifier.size(26.dp), color = c.accent, strokeWidth = 2.dp)
            }
        }
        // The note disappears once a later qrStart succeeds and resets hiccup.
        if (hiccup) {
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.phone1_qr_retry),
                color = c.textTertiary,
                style = FalconType.footnote,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.phone1_qr_footer),
            color = c.textTertiary,
            style = FalconType.footnote,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}
