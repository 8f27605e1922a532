/*
 * Lets the signed-in user replace their handle through one text field, a live availability hint
 * and a Done action in the top bar. The current profile comes from the container's `me` flow. One
 * effect seeds the field from it once, and a second effect runs again on every edit to turn a
 * debounced server check into a NameState. Done is enabled only while that state is Free. Tapping
 * it submits the name, stores the returned profile in the container and steps back, or shows a
 * dismissible alert on failure.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.explain

/**
 * The change-username form. On success the returned profile is adopted and
 * the screen steps back; on failure an alert explains what went wrong.
 */
@Composable
fun ChangeUsernameScreen(app: AppContainer, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val me by app.me.collectAsState()
    // `original` is empty while `me` is null, so the seed effect waits and any non-blank typed
    // name counts as a change.
    val original = me?.username.orEmpty()

    val newUsername = rememberSaveable { mutableStateOf("") }
    // Saveable, like the field text, so recreating the screen does not re-seed over what the user
    // typed.
    val seeded = rememberSaveable { mutableStateOf(false) }
    // These four use plain remember and so return to their initial values when the screen is
    // recreated, unlike the two saveable values above.
    val checkState = remember { mutableStateOf(NameState.Unchanged) }
    val checkMessage = remember { mutableStateOf<String?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val alert = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Prefill with the current handle, but only ever once so a background
    // `me` refresh can't clobber whatever the user is mid-way through typing.
    LaunchedEffect(original) {
        if (!seeded.value && original.isNotBlank()) {
            newUsername.value = original
            seeded.value = true
        }
    }

    // Debounced availability check against the typed handle. A blank or
    // unchanged username stays `Unchanged` without asking the server.
    LaunchedEffect(newUsername.value, original) {
        // LaunchedEffect cancels the previous run whenever its keys change, so typing during the
        // 400 ms delay drops the pending request. For example, typing "ab" then "abc" within 400
        // ms sends only "abc".
        checkMessage.value = null
        val desired = newUsername.value
        // The case-insensitive match matters because `original` may hold capitals while the field
        // is always lowercase. With original "Alice" and field "alice" the state stays Unchanged
        // and Done stays disabled.
        if (desired.isBlank() || desired.equals(original, ignoreCase = true)) {
            checkState.value = NameState.Unchanged
            return@LaunchedEffect
        }
        checkState.value = NameState.Checking
        delay(400)
        // The result destructures into an availability flag and an optional adjustment message.
        // The message is stored on both outcomes but shown only for Taken. A failed request falls
        // back to Unchanged, which hides the hint and keeps Done disabled.
        runCatching { app.api.usernameAvailable(desired) }
            .onSuccess { (available, adjustment) ->
                checkState.value = if (available) NameState.Free else NameState.Taken
                checkMessage.value = adjustment
            }
            .onFailure { checkState.value = NameState.Unchanged }
    }

    // While isSaving is true the top bar shows a spinner instead of Done, so the button cannot be
    // tapped again until the request finishes.
    fun save() {
        isSaving.value = true
        scope.launch {
            runCatching { app.api.changeUsername(newUsername.value.trim()) }
                .onSuccess { updatedMe ->
                    app.updateMe(updatedMe)
                    FalconHaptics.success(haptics)
                    onBack()
                }
                .onFailure {
                    FalconHaptics.warning(haptics)
                    // The alert is a (title, message) pair, and the connection-check text is
                    // handed to explain as its fallback.
                    alert.value = context.getString(R.string.change_username_failed) to
                        it.explain(context.getString(R.string.common_failed_check_connection))
                }
            // Runs after either branch, including after onBack on success.
            isSaving.value = false
        }
    }

    Column(
        modifier = modifier.fillMaxSize().background(colors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsTopBar(
            title = stringResource(R.string.change_username_title),
            onBack = onBack,
            action = {
                if (isSaving.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = colors.accent,
                        strokeWidth = 2.dp,
                    )
                } else {
                    SettingsBarAction(
                        title = stringResource(R.string.edit_profile_done),
                        enabled = checkState.value == NameState.Free,
                        onClick = { save() },
                    )
                }
            },
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize().imePadding(),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            item(key = "field") {
                SettingsGroup {
                    SettingsField(
                        value = newUsername.value,
                        onValueChange = { newValue -> newUsername.value = newValue.trim().lowercase() },
                        placeholder = stringResource(R.string.change_username_hint),
                        prefix = "@",
                        keyboard = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                        modifier = Modifier.testTag("username.field"),
                    )
                }
            }
            item(key = "state") {
                // Unchanged yields null, so no hint row is composed. Taken prefers the server's
                // message over the generic text.
                val text: String? = when (checkState.value) {
                    NameState.Unchanged -> null
                    NameState.Checking -> stringResource(R.string.change_username_checking)
                    NameState.Free -> stringResource(R.string.change_username_free)
                    // server-supplied reason, if any
                    NameState.Taken ->
                        checkMessage.value ?: stringResource(R.string.change_username_taken)
                }
                // Checking shares the tertiary colour with Unchanged.
                val color = when (checkState.value) {
                    NameState.Free -> colors.online
                    NameState.Taken -> colors.danger
                    else -> colors.textTertiary
                }
                if (text != null) {
                    Text(
                        text = text,
                        modifier = Modifier.padding(start = 32.dp, end = 32.dp, top = 8.dp),
                        color = color,
                        style = FalconType.footnote,
                    )
                }
            }
            item(key = "footer") {
                Text(
                    text = stringResource(
                        R.string.change_username_footer,
                        newUsername.value.ifBlank { original },
                    ),
                    modifier = Modifier.padding(start = 32.dp, end = 32.dp, top = 10.dp),
                    color = colors.textTertiary,
                    style = FalconType.footnote,
                )
            }
        }
    }

    // Dismissing clears the pair, which removes the alert on the next recomposition.
    alert.value?.let { (title, message) ->
        FalconAlert(title = title, message = message, onDismiss = { alert.value = null })
    }
}
