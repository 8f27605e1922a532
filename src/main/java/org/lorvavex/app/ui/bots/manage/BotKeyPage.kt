/*
 * Shows a bot's key-issue screen: the user proves their identity, the key is issued or reissued,
 * and it is shown once with copy and done actions. BotKeyPage holds the issued token; while it is
 * null KeyPasswordStep runs, and once set KeyRevealStep replaces it. KeyPasswordStep builds a
 * Proof through proofFor, calls issueBotKey, and adds a TOTP field when the server answers
 * "totp_required". Confirmation refusals go back into the shared ConfirmCodeState, and other
 * failures become an error line. Copying puts the key on the clipboard flagged as sensitive and
 * starts a timer on the app scope that clears it later.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.BotManageException
import org.lorvavex.app.data.Proof
import org.lorvavex.app.data.issueBotKey
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.auth.phone.PhoneProblem
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SecureWindow
import org.lorvavex.app.ui.common.SettingsField
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.settings.BlockedNote
import org.lorvavex.app.ui.settings.CapsuleButton
import org.lorvavex.app.ui.settings.CapsuleStyle
import org.lorvavex.app.ui.settings.ConfirmCodeBlock
import org.lorvavex.app.ui.settings.ConfirmCodeState
import org.lorvavex.app.ui.settings.SettingsTopBar
import org.lorvavex.app.ui.settings.accountBlockedNote
import org.lorvavex.app.ui.settings.rememberNoPassword

/**
 * Label that marks this page's clip, so the delayed clear in copySecret can tell whether the
 * clipboard still holds the key.
 */
private const val KEY_CLIP_LABEL = "falcon-bot-key"

/**
 * Delay before the clipboard clear: 120_000 ms is two minutes after the copy.
 */
private const val KEY_CLIP_TTL_MS = 120_000L

// Issues or reissues a bot key and reveals it; the window is kept secure while the page is shown.
@Composable
fun BotKeyPage(container: AppContainer, card: BotCard, onClose: () -> Unit) {
    SecureWindow(true, container)
    // Null means no key has been issued yet; a non-null value is the plaintext key and switches
    // the page to the reveal step.
    val token: MutableState<String?> = remember { mutableStateOf<String?>(null) }
    // Drops the key when the page leaves composition, so the plaintext is not held past the page.
    DisposableEffect(Unit) { onDispose { token.value = null } }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Falcon.colors.surface)
                .imePadding()
                .testTag("bot.key.page")
    ) {
        SettingsTopBar(stringResource(R.string.mybots_key), onBack = onClose)
        // Read into a local so the null check smart-casts and the reveal step receives a non-null
        // String.
        val issued: String? = token.value
        if (issued == null) {
            // Setting the token recomposes this Column, and the reveal step replaces the password
            // step.
            KeyPasswordStep(container, card) { token.value = it }
        } else {
            // The token is cleared before onClose, so if the caller keeps the page composed it
            // falls back to the password step rather than showing the key.
            KeyRevealStep(container, issued) {
                token.value = null
                onClose()
            }
        }
    }
}

@Composable
private fun KeyPasswordStep(
    container: AppContainer,
    card: BotCard,
    onIssued: (String) -> Unit,
) {
    val context: Context = LocalContext.current
    val scope: CoroutineScope = rememberCoroutineScope()
    val password: MutableState<String> = remember { mutableStateOf<String>("") }
    val totp: MutableState<String> = remember { mutableStateOf<String>("") }
    // Becomes true only after the server refuses with "totp_required"; it then stays true for the
    // life of this step.
    val needsTotp: MutableState<Boolean> = remember { mutableStateOf<Boolean>(false) }
    val errorText: MutableState<String?> = remember { mutableStateOf<String?>(null) }
    // Set while a request runs; onClick returns early while it is true, so a second tap cannot
    // send a duplicate issue call.
    val busy: MutableState<Boolean> = remember { mutableStateOf<Boolean>(false) }
    val noPassword: Boolean = rememberNoPassword(container)
    // Remembered so the code entered in ConfirmCodeBlock survives recomposition; onClick reads its
    // proof and reports refusals back into it.
    val confirm: ConfirmCodeState =
        remember { ConfirmCodeState("botkey") }
    // A non-null note disables both the confirmation block and the issue button.
    val blocked: String? = accountBlockedNote(container, noPassword, false)

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(
            stringResource(if (noPassword) R.string.mybots_key_code_text else R.string.mybots_key_password_text),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = Falcon.colors.textSecondary,
            style = FalconType.subheadline,
        )
        if (blocked != null) {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                BlockedNote(blocked)
            }
            Spacer(Modifier.height(12.dp))
        }
        if (noPassword) {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                ConfirmCodeBlock(container, confirm, blocked == null)
            }
            Spacer(Modifier.height(12.dp))
        }
        // A code-confirmed account shows only the error line until a TOTP code is asked for.
        val showCodeStep: Boolean = !noPassword || needsTotp.value
        if (!showCodeStep) {
            errorText.value?.let { message ->
                Text(
                    message,
                    modifier = Modifier.padding(horizontal = 16.dp).testTag("bot.key.error"),
                    color = Falcon.colors.danger,
                    style = FalconType.footnote,
                )
            }
        } else {
            // The error text is shown as the group's red footer instead of as a separate line.
            SettingsGroup(footer = errorText.value, footerColor = Falcon.colors.danger) {
                // Code-confirmed accounts prove with the confirmation code, never a password.
                if (!noPassword) {
                    SettingsField(
                        value = password.value,
                        onValueChange = { password.value = it; errorText.value = null },
                        placeholder = stringResource(R.string.mybots_password),
                        modifier = Modifier.testTag("bot.key.password"),
                        keyboardType = KeyboardType.Password,
                        imeAction = if (needsTotp.value) ImeAction.Next else ImeAction.Done,
                        secret = true,
                        showDivider = needsTotp.value,
                    )
                }
                if (needsTotp.value) {
                    SettingsField(
                        value = totp.value,
                        onValueChange = { input ->
                            if (input.length <= 8) totp.value = input.filter { it.isDigit() }
                        },
                        placeholder = stringResource(R.string.mybots_totp),
                        modifier = Modifier.testTag("bot.key.totp"),
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                        showDivider = false,
                    )
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        CapsuleButton(
            text = stringResource(if (card.key == null) R.string.mybots_key_issue else R.string.mybots_key_reissue),
            onClick = {
                val proof: Proof? = proofFor(noPassword = noPassword, confirm = confirm, password = password.value)
                if (proof == null || busy.value || blocked != null) return@CapsuleButton
                busy.value = true
                errorText.value = null
                scope.launch {
                    runCatching {
                        container.api.issueBotKey(
                            id = card.id,
                            proof = proof,
                            totp = totp.value.takeIf { needsTotp.value },
                        )
                    }
                        .onSuccess { issued ->
                            // Both secret inputs are cleared before the reveal step takes over.
                            password.value = ""
                            totp.value = ""
                            onIssued(issued.token)
                        }
                        .onFailure { failure ->
                            val refusal: BotManageException? = failure as? BotManageException
                            // This reveals the TOTP field and requires at least six digits before
                            // the button enables again; on a code-confirmed account it also turns
                            // on the code step.
                            if (refusal?.code == "totp_required") needsTotp.value = true
                            // Only code-confirmed accounts route the CONFIRM_CODES refusals into
                            // the confirmation block. Every other failure, "totp_required"
                            // included, becomes errorText through botRefusalText.
                            if (noPassword && refusal?.code != null && refusal.code in CONFIRM_CODES) {
                                confirm.refused(PhoneProblem(refusal.code, refusal.refusal.error))
                            } else {
                                errorText.value = botRefusalText(context, failure)
                            }
                        }
                    // Reset after either outcome, so the button works again after a refusal.
                    busy.value = false
                }
            },
            style = CapsuleStyle.Primary,
            modifier = Modifier.padding(horizontal = 16.dp).testTag("bot.key.issue"),
            busy = busy.value,
            enabled = blocked == null && proofFor(noPassword, confirm, password.value) != null &&
                (!needsTotp.value || totp.value.length >= 6),
        )
    }
}

/**
 * Proof for issuing the key: the confirmation code on code-confirmed
 * accounts, otherwise the password when it is not empty.
 */
private fun proofFor(noPassword: Boolean, confirm: ConfirmCodeState, password: String): Proof? =
    if (noPassword) {
        // Whatever proof ConfirmCodeState holds at the moment, which may be null; a null proof
        // keeps the issue button disabled.
        confirm.proof
    } else if (password.isEmpty()) {
        // An empty password gives no proof, so onClick does nothing and the button stays disabled.
        null
    } else {
        Proof.Password(password)
    }

/** Phone problem codes for re-asking the confirmation. */
private val CONFIRM_CODES: Set<String> = setOf("confirm_invalid", "confirm_required", "code_expired", "code_attempts")

/**
 * Shows the issued key with copy and done actions; the key is forgotten
 * when the page is left.
 */
@Composable
private fun KeyRevealStep(
    container: AppContainer,
    token: String,
    onDone: () -> Unit,
) {
    val context: Context = LocalContext.current
    val colors = Falcon.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(4.dp))
        // Monospace keeps look-alike characters in the key easy to tell apart when it is copied by
        // hand.
        Text(
            text = token,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surfaceSecondary)
                .padding(16.dp)
                .testTag("bot.key.value"),
            color = colors.textPrimary,
            style = TextStyle(
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                lineHeight = 26.sp,
            ),
        )
        Text(
            stringResource(R.string.mybots_key_save_note),
            modifier = Modifier.testTag("bot.key.note"),
            color = colors.textSecondary,
            style = FalconType.subheadline,
        )
        // The notice is shown after copySecret returns, whether or not the clipboard service was
        // found.
        CapsuleButton(
            text = stringResource(R.string.mybots_copy),
            onClick = {
                copySecret(container, context, token)
                Notices.show(context.getString(R.string.mybots_copied_key))
            },
            style = CapsuleStyle.Secondary,
            modifier = Modifier.testTag("bot.key.copy"),
        )
        // The done action goes through BotKeyPage's callback, which clears the token before
        // closing.
        CapsuleButton(
            text = stringResource(R.string.mybots_key_done),
            onClick = onDone,
            style = CapsuleStyle.Primary,
            modifier = Modifier.testTag("bot.key.done"),
        )
    }
}

/**
 * Copies the key marked as sensitive and, after KEY_CLIP_TTL_MS on the app
 * scope, clears the clipboard unless it now holds something else.
 */
private fun copySecret(
    app: AppContainer,
    context: Context,
    text: String,
) {
    // Without a clipboard service, nothing is copied and no clear is scheduled.
    val manager: ClipboardManager =
        context.getSystemService(ClipboardManager::class.java) ?: return
    val clip: ClipData = ClipData.newPlainText(KEY_CLIP_LABEL, text)
    // The sensitive flag uses the ClipDescription constant on API 33 and newer, and the same
    // literal extra key on older releases.
    clip.description.extras =
        PersistableBundle().apply {
            if (Build.VERSION.SDK_INT >= 33) {
                putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true)
            } else {
                @Suppress("DEPRECATION")
                putBoolean("android.content.extra.IS_SENSITIVE", true)
            }
        }
    manager.setPrimaryClip(clip)
    // Runs on the app-wide scope so the timer outlives this page; leaving the page does not cancel
    // the clear.
    app.scope.launch {
        delay(KEY_CLIP_TTL_MS)
        // Clipboard reads and writes are done on the main thread.
        withContext(Dispatchers.Main) {
            // A failed read yields null, and a null label is treated like this page's label, so
            // the clipboard is cleared.
            val label: String? =
                runCatching {
                    manager.primaryClipDescription?.label?.toString()
                }.getOrNull()
            // The clip is cleared only when it still carries KEY_CLIP_LABEL or its label cannot be
            // read; anything the user copied later under another label is left alone.
            if (label == null || label == KEY_CLIP_LABEL) {
                runCatching {
                    // API 28 and newer can clear the clip directly; older releases overwrite it
                    // with an empty plain-text clip.
                    if (Build.VERSION.SDK_INT >= 28) manager.clearPrimaryClip() else manager.setPrimaryClip(ClipData.newPlainText("", ""))
                }
            }
        }
    }
}
