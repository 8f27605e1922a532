/*
 * Deletes the user's account once the user proves ownership and confirms in a sheet. The proof is
 * a password when the account has one, or a confirmation code through ConfirmCodeBlock when it
 * does not. The proof is recomputed on every composition, and the delete button is enabled only
 * while it is non-null. The button only opens the sheet. The sheet's action sets busy and launches
 * deleteAccountSubmit with the proof, the callbacks and the busy and note states.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Proof
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconConfirmSheet

/**
 * Delete account: the password (or, without one, a confirmation code) proves it is the owner,
 * a last sheet asks once more, then the account goes and the app signs out.
 */
@Composable
fun DeleteAccountScreen(app: AppContainer, onBack: () -> Unit, onDeleted: () -> Unit = onBack) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Decides which kind of proof is collected, the code block or the password field, and is read
    // again when the proof is built.
    val noPassword = rememberNoPassword(app)
    val confirm = rememberConfirmCode("delete_account")

    val password = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }

    // Without a password, the proof is whatever the confirm-code holder currently gives. With a
    // password, an empty field gives null and so a disabled button, and any text becomes
    // Proof.Password.
    val proof: Proof? = if (noPassword) confirm.proof else password.value.takeIf { it.isNotEmpty() }?.let { Proof.Password(it) }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.settings_delete_account), onBack = onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.delete_account_text), color = colors.textSecondary, style = TextStyle(fontSize = 15.sp, lineHeight = 21.sp))
            if (noPassword) {
                ConfirmCodeBlock(app, confirm, enabled = !busy.value)
            } else {
                // Typing clears note, so an earlier error message goes away once the user edits
                // the password.
                LabeledField(stringResource(R.string.auth_password), password.value, { password.value = it; note.value = "" }, password = true)
            }
            // note is only cleared here. It is also handed to deleteAccountSubmit, and it is shown
            // in the danger colour whenever it is non-empty.
            if (note.value.isNotEmpty()) {
                Text(note.value, Modifier.testTag("delete.note"), color = colors.danger, style = TextStyle(fontSize = 13.sp))
            }
            // The button does not delete anything. It only raises the confirmation sheet, and only
            // when a proof exists.
            ActionButton(text = stringResource(R.string.settings_delete_account), enabled = proof != null, busy = busy.value) {
                asking.value = true
            }
        }
    }

    // The sheet needs proof to still be non-null, so if the proof disappears, the sheet hides even
    // though asking stays true.
    if (asking.value && proof != null) {
        FalconConfirmSheet(
            actions = listOf(
                ConfirmAction(stringResource(R.string.settings_delete_account), destructive = true) {
                    // The sheet is closed and busy is set before the coroutine starts, so the
                    // button shows progress at once. The proof captured in this composition is the
                    // one submitted.
                    asking.value = false
                    busy.value = true
                    scope.launch { deleteAccountSubmit(app, proof, onDeleted, noPassword, confirm, context, busy, note) }
                },
            ),
            onDismiss = { asking.value = false },
            title = stringResource(R.string.delete_account_q),
        )
    }
}
