/*
 * Lets the user pick a backend host, either by typing it or by tapping a preset, and saves it
 * through AppConfig. ServerScreen keeps four pieces of Compose state: the edited text, an error
 * message, a pending host awaiting confirmation, and a busy flag. The Save action calls save,
 * which normalizes and validates the text and then closes the screen, stores the host, or fills
 * pendingUrl to open the dialog. The dialog's confirm button sets busy and passes the store step
 * to app.signOut as its callback.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppConfig
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Falcon

// Switching the backend host. Only https:// hosts are accepted. When signed out the new
// host is stored right away; when signed in a confirmation dialog is shown first and the
// account is signed out before the host is stored.
@Composable
fun ServerScreen(app: AppContainer, onBack: () -> Unit) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The field is seeded once from the stored host, and remember keeps the user's edits across
    // recompositions.
    val url = remember { mutableStateOf(AppConfig.serverUrl) }
    // Holds the validation message set by save; any edit or preset pick resets it to null.
    val error = remember { mutableStateOf<String?>(null) }
    // Non-null while the sign-out confirmation dialog is open (signed-in switch only).
    val pendingUrl = remember { mutableStateOf<String?>(null) }
    // Set by the confirm button; while true it disables Save, both dialog buttons and outside-tap
    // dismissal.
    val busy = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.server_title), onBack = onBack) {
            // enabled is !busy, so the action is disabled while sign-out is in progress.
            SettingsBarAction(stringResource(R.string.action_save), enabled = !busy.value) {
                // All state holders are passed in so that save can write the error, open the
                // dialog or close the screen without being a composable itself.
                save(context, onBack, scope, url, error, app, pendingUrl)
            }
        }

        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.server_address),
                color = colors.textSecondary,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.surfaceSecondary)
                    .border(1.dp, colors.border, RoundedCornerShape(14.dp)),
            ) {
                BasicTextField(
                    value = url.value,
                    onValueChange = {
                        url.value = it
                        error.value = null
                    },
                    textStyle = TextStyle(color = colors.textPrimary, fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.accent),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                )
                HorizontalDivider(color = colors.border)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.server_will_connect),
                        color = colors.textPrimary,
                        style = TextStyle(fontSize = 15.sp),
                    )
                    Spacer(Modifier.weight(1f))
                    // Shows the normalized form as the user types, which is the same value save
                    // validates and stores, so the user can see what will be checked before
                    // tapping Save.
                    Text(
                        AppConfig.normalize(url.value),
                        color = colors.accent,
                        style = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                    )
                }
            }

            // Rendered only while save has set a message; the next edit clears it.
            error.value?.let {
                Text(it, color = colors.danger, style = TextStyle(fontSize = 13.sp))
            }

            Text(
                text = stringResource(R.string.server_hint_https),
                color = colors.textSecondary,
                style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
            )

            Spacer(Modifier.height(12.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.surfaceSecondary),
            ) {
                // Picking a preset only fills the field and clears the error; the host is stored
                // only after Save goes through save.
                Preset(
                    title = stringResource(R.string.server_preset_main),
                    url = AppConfig.defaultUrl,
                    tint = colors.accent,
                    onPick = {
                        url.value = it
                        error.value = null
                    },
                )
            }
        }

        // The dialog exists only while pendingUrl is non-null. newUrl is the normalized host
        // captured by save, not the live field text, so edits made behind the dialog don't change
        // what gets stored.
        pendingUrl.value?.let { newUrl ->
            AlertDialog(
                onDismissRequest = { if (!busy.value) pendingUrl.value = null },
                confirmButton = {
                    TextButton(
                        enabled = !busy.value,
                        onClick = {
                            // The new host is stored from signOut's callback.
                            busy.value = true
                            app.signOut { AppConfig.set(app.appContext, newUrl) }
                        },
                    ) {
                        // The label switches to the busy text once confirm is tapped, so the user
                        // can see that the sign-out is in progress.
                        Text(
                            stringResource(
                                if (busy.value) R.string.server_switch_busy
                                else R.string.server_switch_confirm,
                            ),
                            color = colors.danger,
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        enabled = !busy.value,
                        onClick = { pendingUrl.value = null },
                    ) { Text(stringResource(R.string.action_cancel), color = colors.textSecondary) }
                },
                title = { Text(stringResource(R.string.server_switch_title)) },
                text = { Text(stringResource(R.string.server_switch_message)) },
                containerColor = colors.surfaceSecondary,
                titleContentColor = colors.textPrimary,
                textContentColor = colors.textSecondary,
            )
        }
    }
}

/**
 * Runs when Save is tapped. The order matters: the https check comes first, so an invalid host
 * never reaches the dialog or storage. An unchanged host exits without touching sign-in state, and
 * only after both checks is the token looked up.
 */
private fun save(
    context: Context,
    onBack: () -> Unit,
    scope: CoroutineScope,
    url: MutableState<String>,
    error: MutableState<String?>,
    app: AppContainer,
    pendingUrl: MutableState<String?>,
) {
    // Validation, the unchanged-host test and storage all use the normalized value, never the raw
    // text.
    val normalized = AppConfig.normalize(url.value)
    if (!normalized.startsWith("https://")) {
        error.value = context.getString(R.string.server_https_required)
        return
    }
    // Re-saving the current host just closes the screen.
    if (normalized == AppConfig.serverUrl) {
        onBack()
        return
    }
    // The sign-in check runs in a coroutine on the screen's remembered scope. That scope is
    // cancelled when the screen leaves composition, which can stop this work before it opens the
    // dialog or stores anything.
    scope.launch {
        // A non-null current token counts as signed in.
        val signedIn = app.tokens.current() != null
        if (signedIn) {
            // Signed in: ask for confirmation before signing out.
            pendingUrl.value = normalized
        } else {
            // With no session to end, the host is stored using the screen's context and the screen
            // closes at once.
            AppConfig.set(context, normalized)
            onBack()
        }
    }
}

/**
 * A single tappable row that reports its fixed url through onPick; it stores nothing itself.
 */
@Composable
private fun Preset(title: String, url: String, tint: Color, onPick: (String) -> Unit) {
    Text(
        text = title,
        color = tint,
        style = TextStyle(fontSize = 16.sp),
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPick(url) }
            .padding(16.dp),
    )
}
