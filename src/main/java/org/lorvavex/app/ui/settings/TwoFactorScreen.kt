/*
 * Runs the two-step verification screen as a small state machine over local Compose state. A when
 * block shows one view, checked in this order: the recovery codes while that list is non-empty,
 * then the "on" view with its disable action, then key entry while a setup is held, and otherwise
 * the intro. The screen starts from the cached profile flag and refreshes it once on entry. Click
 * handlers set busy, then launch helpers that get the state holders and write results, notes and
 * busy back into them. Proof is either a typed password or, for an account without one, a separate
 * confirm-code state for each action.
 */
package org.lorvavex.app.ui.settings

import android.content.ClipData
import android.content.ClipDescription
import android.os.PersistableBundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Proof
import org.lorvavex.app.data.TwoFactorSetup
import org.lorvavex.app.design.Falcon

/**
 * Two-step verification: turn on (prove it's you, add the key to an authenticator app, enter
 * its first code, keep the recovery codes) or turn off (prove it's you and give a current code).
 */
@Composable
fun TwoFactorScreen(app: AppContainer, onBack: () -> Unit) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    val noPassword = rememberNoPassword(app)
    // Setup and disable each keep their own confirm-code state, keyed by a different action name,
    // so a confirmation for one is never used for the other.
    val confirmOn = rememberConfirmCode("twofactor_setup")
    val confirmOff = rememberConfirmCode("twofactor_disable")

    // Seeded from the cached profile. When it is null or false, the "on" branch is skipped until
    // refreshTwoFactor stores the loaded flag.
    val enabled = remember { mutableStateOf(app.me.value?.totpEnabled) }
    val setup = remember { mutableStateOf<TwoFactorSetup?>(null) }
    // A non-empty list outranks every other branch, so the codes stay on screen even after enabled
    // becomes true.
    val recoveryCodes = remember { mutableStateOf<List<String>>(emptyList()) }
    val password = remember { mutableStateOf("") }
    // One code field is shared by the enable and disable views. Each view filters it differently.
    val code = remember { mutableStateOf("") }
    val note = remember { mutableStateOf<String?>(null) }
    // Set to true inside the click handler before the launch, so ActionButton (enabled && !busy)
    // turns off at once and a second tap can't start another request.
    val busy = remember { mutableStateOf(false) }

    // Keyed on Unit, so the refresh runs once each time the screen enters composition.
    LaunchedEffect(Unit) { refreshTwoFactor(app, enabled) }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.twofactor_title), onBack = onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val currentSetup = setup.value
            // A password proof exists only for an account with a password and a non-empty field.
            // For example, "" gives null, which keeps the buttons disabled, and "abc" gives
            // Proof.Password("abc").
            val proof: Proof? = if (noPassword) null else password.value.takeIf { it.isNotEmpty() }?.let { Proof.Password(it) }
            when {
                recoveryCodes.value.isNotEmpty() -> {
                    Text(stringResource(R.string.twofactor_codes_title), color = colors.textPrimary, style = TextStyle(fontSize = 17.sp))
                    Text(stringResource(R.string.twofactor_codes_text), color = colors.textSecondary, style = TextStyle(fontSize = 13.sp))
                    SelectionContainer {
                        Text(
                            recoveryCodes.value.joinToString("\n"),
                            Modifier.testTag("twofactor.codes"),
                            color = colors.textPrimary,
                            style = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Monospace),
                        )
                    }
                    ActionButton(stringResource(R.string.twofactor_copy_codes), enabled = true) {
                        scope.launch { copyRecoveryCodes(clipboard, context, recoveryCodes, note) }
                    }
                    ActionButton(stringResource(R.string.twofactor_codes_saved), enabled = true) {
                        // Clearing the list is the only way out of the codes view. The when block
                        // then falls through to the next matching branch.
                        recoveryCodes.value = emptyList()
                    }
                }
                enabled.value == true -> {
                    Text(stringResource(R.string.twofactor_on), Modifier.testTag("twofactor.on"), color = colors.textPrimary, style = TextStyle(fontSize = 15.sp))
                    ProofInput(app, noPassword, password, confirmOff, !busy.value)
                    // Keeps both letters and digits, so "12-3a" becomes "123a" here, while the
                    // setup field below would keep only "123".
                    LabeledField(stringResource(R.string.twofactor_code), code.value, { code.value = it.filter(Char::isLetterOrDigit) }, keyboardType = KeyboardType.Number)
                    val offProof = if (noPassword) confirmOff.proof else proof
                    ActionButton(stringResource(R.string.twofactor_disable), enabled = offProof != null && code.value.isNotEmpty(), busy = busy.value) {
                        busy.value = true
                        scope.launch {
                            // The button is enabled only while offProof is non-null and the code
                            // is non-empty, which is why the non-null assertion is reached only
                            // with a proof present.
                            disableTwoFactor(app, offProof!!, code, context, noPassword, confirmOff, note, enabled, busy)
                        }
                    }
                }
                // Reached only when two-step verification isn't on and no recovery codes are
                // waiting.
                currentSetup != null -> {
                    Text(stringResource(R.string.twofactor_add_key), color = colors.textSecondary, style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp))
                    SelectionContainer {
                        Text(currentSetup.secret, Modifier.testTag("twofactor.secret"), color = colors.textPrimary, style = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Monospace))
                    }
                    ActionButton(stringResource(R.string.twofactor_copy_key), enabled = true) {
                        scope.launch { copySecret(clipboard, context, currentSetup.secret, note) }
                    }
                    LabeledField(stringResource(R.string.twofactor_code), code.value, { code.value = it.filter(Char::isDigit) }, keyboardType = KeyboardType.NumberPassword)
                    ActionButton(stringResource(R.string.twofactor_enable), enabled = code.value.isNotEmpty(), busy = busy.value) {
                        busy.value = true
                        scope.launch { enableTwoFactor(app, code, recoveryCodes, note, enabled, setup, context, busy) }
                    }
                }
                else -> {
                    Text(stringResource(R.string.twofactor_intro), color = colors.textSecondary, style = TextStyle(fontSize = 15.sp, lineHeight = 21.sp))
                    ProofInput(app, noPassword, password, confirmOn, !busy.value)
                    val onProof = if (noPassword) confirmOn.proof else proof
                    ActionButton(stringResource(R.string.twofactor_start), enabled = onProof != null, busy = busy.value) {
                        busy.value = true
                        // onProof is passed as nullable, but the button accepts a click only when
                        // it is non-null.
                        scope.launch { loadTwoFactorSetup(app, onProof, setup, note, noPassword, confirmOn, context, busy) }
                    }
                }
            }
            note.value?.let {
                Text(it, Modifier.testTag("twofactor.note"), color = colors.textSecondary, style = TextStyle(fontSize = 13.sp))
            }
        }
    }
}

/** The password field, or the confirm-by-code block for an account without a password. */
@Composable
private fun ProofInput(
    app: AppContainer,
    noPassword: Boolean,
    password: MutableState<String>,
    confirm: ConfirmCodeState,
    enabled: Boolean,
) {
    // ConfirmCodeBlock turns off along with the password field while busy, so the proof can't
    // change while a request is running.
    if (noPassword) {
        ConfirmCodeBlock(app, confirm, enabled = enabled)
    } else {
        LabeledField(stringResource(R.string.twofactor_password), password.value, { password.value = it }, password = true)
    }
}

/** Reloads the profile and takes the two-step state from it; a failed load leaves it as it was. */
internal suspend fun refreshTwoFactor(app: AppContainer, enabled: MutableState<Boolean?>) {
    // After a successful load the flag is never null: an unknown totpEnabled maps to false. If
    // refreshMe throws or returns null, the function exits early and the flag keeps its old value.
    val me = runCatching { app.refreshMe() }.getOrNull() ?: return
    enabled.value = me.totpEnabled == true
}

/** Same as [refreshTwoFactor], after turning two-step verification on. */
internal suspend fun refresh(app: AppContainer, enabled: MutableState<Boolean?>) = refreshTwoFactor(app, enabled)

/** A clip that the system keeps out of clipboard previews (API 33+ honours the flag). */
internal fun sensitiveClip(label: String, text: String): ClipData =
    ClipData.newPlainText(label, text).apply {
        // Replaces the description's extras with a bundle that holds only the sensitive flag.
        // ClipDescription takes its extras as a PersistableBundle.
        description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
    }
