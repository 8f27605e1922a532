/*
 * Shows the phone-number settings page, or hands off to the account-based phone screen when the
 * phone feature flag is on. The screen keeps two values: `saved`, the number the server holds, and
 * `draft`, the text being edited. A session effect fills both from `app.me`, and a refresh is
 * requested on entry. When the draft differs from the saved value, a button sends either an empty
 * string (to remove the number) or the region-normalized draft. On success it updates both values
 * and the shared session, then leaves the page.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PhoneFeature
import org.lorvavex.app.data.PhoneMatch
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.explain

/**
 * "Phone number" settings page.
 *
 * When the phone feature is on, the account-based phone screen is shown instead.
 * Otherwise the typed number is normalized against the device region before sending.
 */
@Composable
fun PhoneScreen(
    app: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collected as state, so switching the flag recomposes this page and swaps which screen is
    // shown.
    val phoneFeature by PhoneFeature.state.collectAsState()
    if (phoneFeature == PhoneFeature.State.On) {
        // The early return skips every state holder below, so this branch creates none of them.
        PhoneAccountScreen(app, onBack, modifier)
        return
    }
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    // Null until the session loads. Each new session value reruns the hydration effect below.
    val me by app.me.collectAsState()
    /** The phone the server currently holds (null while loading). */
    val saved = remember { mutableStateOf<String?>(null) }
    // rememberSaveable keeps the in-progress edit across configuration changes. Null here means
    // "not yet seeded", which is different from an empty string.
    val draft = rememberSaveable { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Hydrate once the session loads; the draft only seeds from the server value so an
    // in-progress edit is never clobbered by a recomposition.
    LaunchedEffect(me) {
        me?.let {
            saved.value = it.phone.orEmpty()
            // Seeding happens only once. After a successful save, the `updateMe` call reruns this
            // effect, which refreshes `saved`, but `draft` is left alone because it is already
            // non-null.
            if (draft.value == null) draft.value = it.phone.orEmpty()
        }
    }
    // Refresh the session so the field reflects the server.
    LaunchedEffect(Unit) { app.refreshMe() }

    val stored = saved.value.orEmpty()
    val text = draft.value.orEmpty()
    // This is a removal when the field is blank but the server holds a number. For example, stored
    // "123" with text "" gives isRemove = true and a payload of "".
    val isRemove = text.isBlank() && stored.isNotBlank()
    // Only the draft is trimmed. With stored "123", text " 123 " is not dirty and no button
    // appears.
    val dirty = text.trim() != stored

    // Uses the first configured locale's country. If that country is blank, a fixed default tag is
    // used, so `PhoneMatch.normalize` always receives a non-blank region.
    val regionTag = LocalConfiguration.current.locales[0].country.ifBlank { "UA" }

    Column(modifier = modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(title = stringResource(R.string.privacy_item_phone), onBack = onBack)

        LazyColumn(
            modifier = Modifier.fillMaxSize().imePadding(),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            // The footer wording depends on the saved value, not the draft, so it changes only
            // after a save succeeds.
            item(key = "field") {
                SettingsGroup(
                    footer = stringResource(
                        if (stored.isBlank()) R.string.phone_footer_empty
                        else R.string.phone_footer_saved,
                    ),
                ) {
                    SettingsField(
                        value = text,
                        onValueChange = { draft.value = it },
                        placeholder = stringResource(R.string.phone_placeholder),
                        modifier = Modifier.testTag("phone.field"),
                        keyboard = KeyboardType.Phone,
                        imeAction = ImeAction.Done,
                    )
                }
            }
            // The button item exists only while there is something to send. Saving sets `draft`
            // equal to `saved`, which removes the button again.
            if (dirty || isRemove) {
                item(key = "save") {
                    CapsuleButton(
                        text = stringResource(
                            if (isRemove) R.string.phone_remove else R.string.action_save,
                        ),
                        onClick = {
                            busy.value = true
                            scope.launch {
                                // Empty string removes the number; otherwise it is normalized
                                // against the device region.
                                val payload = if (isRemove) "" else
                                    PhoneMatch.normalize(text, regionTag)
                                // Any exception from `setPhone` goes to `onFailure`, so the
                                // launched coroutine does not rethrow it.
                                kotlin.runCatching {
                                    app.api.setPhone(payload)
                                }.onSuccess { result ->
                                    saved.value = result.orEmpty()
                                    draft.value = result.orEmpty()
                                    // Pushes the new phone into the shared session so other
                                    // screens that observe `app.me` see it.
                                    app.me.value?.let { app.updateMe(it.copy(phone = result)) }
                                    FalconHaptics.success(haptics)
                                    Notices.show(
                                        context.getString(
                                            if (!result.isNullOrEmpty()) R.string.phone_saved
                                            else R.string.phone_removed,
                                        ),
                                    )
                                    onBack()
                                }.onFailure {
                                    FalconHaptics.warning(haptics)
                                    Notices.show(
                                        it.explain(context.getString(R.string.common_failed_check_connection)),
                                    )
                                }
                                // Runs after both the success and failure branches, clearing the
                                // button's busy indicator.
                                busy.value = false
                            }
                        },
                        style = if (isRemove) CapsuleStyle.Danger else CapsuleStyle.Primary,
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 20.dp)
                            .testTag("phone.save"),
                        busy = busy.value,
                    )
                }
            }
        }
    }
}
