/*
 * Sets or changes the account password. rememberNoPassword decides which form shows. With a
 * password, the user gives the current one and the new one twice, sent through
 * changePasswordSubmit. Without one, the new one is given twice along with a confirmation code
 * block, and its proof is sent through submitFirstPassword. Save is enabled only when the form is
 * complete, and the busy and note holders are handed to whichever submit function runs.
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
import org.lorvavex.app.design.Falcon

/**
 * Change password. An account with a password gives the current one and the new one twice;
 * an account without one (phone sign-up) sets its first password, confirmed by a code.
 */
@Composable
fun ChangePasswordScreen(app: AppContainer, onBack: () -> Unit) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val noPassword = rememberNoPassword(app)
    // The code flow is tagged "password_set"; its proof stays null until a code is confirmed.
    val confirm = rememberConfirmCode("password_set")

    val current = remember { mutableStateOf("") }
    val fresh = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Both new fields must be equal and filled; two blank fields do not count as a match.
    val matches = fresh.value.isNotEmpty() && fresh.value == repeat.value
    val proof = if (noPassword) confirm.proof else null
    // The if-expression is the right operand of &&. Without a password a proof is needed; with
    // one, the current field must be filled.
    val ready = matches && if (noPassword) proof != null else current.value.isNotEmpty()

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(
            stringResource(if (noPassword) R.string.password_set_title else R.string.settings_change_password),
            onBack = onBack,
        )
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (!noPassword) {
                LabeledField(stringResource(R.string.password_current), current.value, { current.value = it; note.value = "" }, password = true)
            }
            LabeledField(stringResource(R.string.password_new), fresh.value, { fresh.value = it; note.value = "" }, password = true)
            LabeledField(stringResource(R.string.password_repeat), repeat.value, { repeat.value = it; note.value = "" }, password = true)
            // The mismatch warning waits until something is typed in the repeat field.
            if (repeat.value.isNotEmpty() && !matches) {
                Text(stringResource(R.string.password_mismatch), color = colors.danger, style = TextStyle(fontSize = 13.sp))
            }
            if (noPassword) ConfirmCodeBlock(app, confirm, enabled = !busy.value)
            if (note.value.isNotEmpty()) {
                Text(note.value, Modifier.testTag("password.note"), color = colors.textSecondary, style = TextStyle(fontSize = 13.sp))
            }
            ActionButton(text = stringResource(R.string.action_save), enabled = ready, busy = busy.value) {
                // busy is set before the launch so the button shows progress and cannot start a
                // second submit.
                busy.value = true
                scope.launch {
                    // proof is non-null only for an account without a password, so it chooses the
                    // path. The other path sends the current and new fields.
                    if (proof != null) {
                        submitFirstPassword(app, proof, fresh, context, onBack, repeat, confirm, note, busy)
                    } else {
                        changePasswordSubmit(app, current, fresh, context, note, busy)
                    }
                }
            }
        }
    }
}
