/*
 * Picks the sign-in UI from a shared remote feature state and, when the phone sign-in is on, hosts
 * its multi-step flow. PhoneAuthRoot triggers one refresh of that state and waits up to two
 * seconds before falling back to the legacy screen. PhoneFlow collects the view-model's state and
 * renders one screen per step inside an animated container. User actions go to the view-model as
 * callbacks, which changes the step and so the shown screen. Two internal helpers handle language
 * switching and opening a support email.
 */
package org.lorvavex.app.ui.auth.phone

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PhoneFeature
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.Language
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.push.Notifications
import org.lorvavex.app.ui.auth.AuthScreen
import org.lorvavex.app.ui.auth.AuthViewModel
import org.lorvavex.app.ui.common.LaunchView

@Composable
fun PhoneAuthRoot(
    app: AppContainer,
    authVm: AuthViewModel,
    onServerSettings: () -> Unit,
    onDone: () -> Unit,
) {
    val state by PhoneFeature.state.collectAsState()
    // Once set, this flag is never cleared, but On is tested first below, so a state that turns On
    // after the timeout still shows the phone flow.
    var gaveUp by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { PhoneFeature.refresh(app.api) }
    // Keyed on state: if it leaves Unknown within 2000 ms the effect is cancelled and gaveUp stays
    // false; re-entering Unknown restarts the timer.
    LaunchedEffect(state) {
        if (state == PhoneFeature.State.Unknown) {
            delay(2_000)
            gaveUp = true
        }
    }

    when {
        state == PhoneFeature.State.On -> PhoneFlow(
            app, authVm, onServerSettings, onDone,
        )
        // Off, or still Unknown after the 2 s wait, falls back to the
        // legacy sign-in; Unknown within the wait shows the launch view.
        state == PhoneFeature.State.Off || gaveUp ->
            AuthScreen(authVm, onServerSettings, onDone)
        else -> LaunchView()
    }
}

@Composable
private fun PhoneFlow(
    container: AppContainer,
    authVm: AuthViewModel,
    onServerSettings: () -> Unit,
    onDone: () -> Unit,
) {
    // The factory lambda runs only when no PhoneLoginViewModel exists yet in the current owner, so
    // the container is captured once per owner.
    val vm = viewModel { PhoneLoginViewModel(container) }
    val s by vm.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reduceMotion = animationsDisabled()

    // Current app language code, re-read on configuration change.
    val lang = remember(
        LocalConfiguration.current,
    ) { AppLocale.code(context) }

    // Keep the remote SMS policy inside the view-model.
    val smsOn by PhoneFeature.sms.collectAsState()
    // The view-model takes the inverted flag; this runs on first composition and again on each
    // change of the remote value.
    LaunchedEffect(smsOn) { vm.setSmsOff(!smsOn) }

    // Finish sign-in on success and reset the flag.
    val signedIn by vm.signedIn.collectAsState()
    // Clearing the flag before calling onDone means a later composition with the same view-model
    // starts from false and does not finish sign-in a second time.
    LaunchedEffect(signedIn) {
        if (signedIn) {
            vm.signedIn.value = false
            onDone()
        }
    }

    // Country prefill: prefer the SIM, then the network, then the
    // device locale's country.
    LaunchedEffect(Unit) {
        // A safe cast, so a missing service gives a null manager and both telephony reads below
        // become null.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE)
            as? TelephonyManager
        // Read each source defensively; a failure yields no value.
        val sim = runCatching { tm?.simCountryIso }.getOrNull()
        val net = runCatching { tm?.networkCountryIso }.getOrNull()
        val locale = context.resources.configuration
            .locales[0]?.country
        // Argument order is priority order and only nulls are dropped: no SIM value, network "de"
        // and locale "FR" pass ("de", "FR").
        vm.detectCountry(*listOfNotNull(sim, net, locale).toTypedArray())
    }

    // Bare system back routes through in-flow history. At Welcome and
    // at a landed legacy entry, back is left to the system.
    val atRoot = s.step == PhoneStep.Welcome ||
        (s.step == PhoneStep.Legacy && s.returnTo == PhoneStep.Legacy)
    // When disabled, back goes to the next handler or the activity, so the flow never swallows
    // back at its root.
    BackHandler(enabled = !atRoot) { vm.back() }

    Box(
        Modifier
            .fillMaxSize()
            .semantics { testTagsAsResourceId = true }
            .testTag("phone.flow"),
        contentAlignment = Alignment.TopStart,
    ) {
        // A horizontal slide plus fade between auth steps, reversed
        // when navigating back.
        AnimatedContent(
            targetState = s.step,
            transitionSpec = {
                // With animations disabled, steps swap instantly.
                if (reduceMotion) {
                    // Zero-length tweens make the swap instant while keeping the same transition
                    // type.
                    fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                } else {
                    // Direction comes from enum declaration order, not history, so vm.back() into
                    // a step declared later still slides as forward.
                    val forward = targetState.ordinal > initialState.ordinal
                    (slideInHorizontally(tween(280)) {
                        // Offsets are a quarter of the width: at 1080 px, a forward step enters
                        // from +270 and the old one leaves to -270.
                        if (forward) it / 4 else -it / 4
                    } + fadeIn(tween(220))) togetherWith
                        (slideOutHorizontally(tween(280)) {
                            if (forward) -it / 4 else it / 4
                        } + fadeOut(tween(180)))
                }
            },
            label = "phoneStep",
        ) { step ->
        when (step) {
            // The current language goes to the picker so that re-picking it is ignored in
            // phoneFlowPickLanguage.
            PhoneStep.Welcome -> WelcomeScreen(
                language = lang,
                onStart = { vm.go(PhoneStep.Number) },
                onPassword = { vm.go(PhoneStep.Legacy) },
                onQr = { vm.go(PhoneStep.Qr) },
                onLanguage = { phoneFlowPickLanguage(lang, context, scope, container, it) },
            )
            PhoneStep.Number -> PhoneNumberScreen(
                s, { vm.back() },
                onNumber = vm::setNumber,
                onCountry = vm::setCountry,
                onNext = vm::start,
                onPassword = { vm.go(PhoneStep.Legacy) },
            )
            // A full code verifies itself; resend asks for a new code by SMS or the app.
            PhoneStep.Code -> PhoneCodeScreen(
                s, { vm.back() },
                onCode = vm::setCode,
                onResend = vm::resend,
                onChangeNumber = { vm.back() },
                onQr = { vm.go(PhoneStep.Qr) },
                onPassword = { vm.go(PhoneStep.Legacy) },
                onSupport = { phoneFlowSupport(context) },
                onVoice = vm::voice,
            )
            // Like the other step screens, this gets the whole state snapshot plus a back action
            // wired to the view-model's history.
            PhoneStep.TwoFactor -> PhoneTwoFactorScreen(
                s, { vm.back() },
                onCode = vm::setTwoFactorCode,
                onSubmit = vm::submitTwoFactor,
            )
            PhoneStep.Password -> PhonePasswordScreen(
                s, { vm.back() },
                onPassword = vm::setPassword,
                onSubmit = vm::submitPassword,
            )
            // A new account continues to the Attach step.
            PhoneStep.Name -> PhoneNameScreen(
                s, { vm.back() },
                onName = vm::setName,
                onNick = vm::setNick,
                onEditNick = vm::editNick,
                onTerms = vm::setAcceptedTerms,
                onPhoto = vm::setPhoto,
                onCreate = vm::create,
                onAttach = { vm.go(PhoneStep.Attach) },
            )
            // canAttach is read from the view-model on each recomposition rather than taken from
            // the state snapshot.
            PhoneStep.Attach -> PhoneAttachScreen(
                s, vm.canAttach, { vm.back() },
                onUsername = vm::setAttachUsername,
                onPassword = vm::setAttachPassword,
                onCode = vm::setAttachCode,
                onSubmit = vm::attach,
            )
            // A successful QR sign-in is handed to the view-model, which owns completion through
            // signedIn.
            PhoneStep.Qr -> QrLoginScreen(
                container, { vm.back() },
                onSignedIn = vm::signInWith,
            )
            // A landed legacy entry has no back and offers the phone
            // sign-in instead.
            PhoneStep.Legacy -> AuthScreen(
                authVm, onServerSettings, onDone,
                onBack = if (s.returnTo == PhoneStep.Legacy) null
                else { { vm.back() } },
                onPhone = if (s.returnTo == PhoneStep.Legacy) {
                    { vm.go(PhoneStep.Number) }
                } else {
                    // onBack and onPhone test the same condition in opposite ways, so exactly one
                    // of them is non-null.
                    null
                },
            )
        }
        }
    }
}

// Stores the picked language, refreshes the notification channels
// and recreates the activity below API 33.
internal fun phoneFlowPickLanguage(lang: String, context: Context, scope: CoroutineScope, container: AppContainer, id: String) {
    // Picking the current language does nothing, which avoids a needless write and activity
    // recreate.
    if (id == lang) return
    // The activity is resolved before launching, so the coroutine uses the activity found at pick
    // time.
    val activity = context.findActivity()
    scope.launch {
        container.preferences.setLanguage(Language.of(id))
        // A failure while rebuilding channels is ignored so that the recreate still happens on
        // older systems.
        runCatching { Notifications.createChannels(context) }
        // From API 33 on, no recreate is done here; the language change is left to the stored
        // preference.
        if (Build.VERSION.SDK_INT < 33) activity?.recreate()
    }
}

/**
 * Opens an email compose screen; NEW_TASK allows starting it from a non-activity context.
 */
internal fun phoneFlowSupport(context: Context) {
    // Any failure, such as no app handling the intent, is dropped silently.
    runCatching {
        context.startActivity(
            Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("mailto:support@app.example"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Walks the wrapper chain through baseContext and returns null when the chain ends without an
 * Activity.
 */
private fun Context.findActivity(): Activity? {
    var c = this
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}
