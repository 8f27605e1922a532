/*
 * Builds the data-settings screen as a lazy list of three groups: a contact-suggestion switch, a
 * link-preview switch and a delete-all-drafts row. The contact switch keeps its own local state,
 * saves it to ContactsPrefs, and then asks ContactsData to sync or discard the address book. The
 * link-preview switch holds no local state: it shows the value from the settings' state flow,
 * falling back when that value is null, and sends changes to the server. The draft row only opens
 * a confirm sheet, and a remembered `deleting` flag blocks a second delete while one is running.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContactPhone
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ContactsPrefs
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.FalconSwitch
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.common.settingsSwitch
import org.lorvavex.app.ui.contacts.ContactsData

/**
 * Your data.
 *
 * Contact suggestion and link-preview switches, plus one destructive
 * action (deleting all drafts) behind a confirmation.
 */
@Composable
fun DataSettingsScreen(
    app: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // Both helpers are rebuilt only when `app` changes, so recompositions reuse the same
    // instances.
    val contactsPrefs = remember(app) { ContactsPrefs(app.appContext) }
    val contactsData = remember(app) { ContactsData.of(app) }

    // Contact suggestions, persisted in ContactsPrefs.
    var syncContacts by remember { mutableStateOf(contactsPrefs.syncContacts) }

    val linkPreviews = app.linkPreviewSettings
    val persisted by linkPreviews.enabled.collectAsState()
    // `persisted` can be null. In that case the switch shows `shown()`, which is recomputed
    // whenever `persisted` changes. For example, null gives the fallback, and after a refresh
    // emits true the switch shows true.
    val fallback = remember(linkPreviews, persisted) { linkPreviews.shown() }
    val shown = persisted ?: fallback

    var showConfirm by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }

    // Kept live while this screen is open.
    LaunchedEffect(Unit) { contactsData.start() }

    // Refresh the local copy so the switch shows its current state.
    LaunchedEffect(Unit) {
        // With no current user id there is nothing to refresh. A failed refresh is swallowed, so
        // the switch keeps showing the cached or fallback value.
        val id = app.tokens.currentUserId() ?: return@LaunchedEffect
        runCatching { linkPreviews.refresh(id) }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.surface)
            .semantics { testTagsAsResourceId = true },
    ) {
        SettingsTopBar(title = stringResource(R.string.data_title), onBack = onBack)

        LazyColumn(contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp)) {
            item(key = "contacts") {
                SettingsGroup(
                    header = stringResource(R.string.data_section_contacts),
                    footer = stringResource(R.string.data_sync_contacts_footer),
                ) {
                    SettingsRow(
                        title = stringResource(R.string.data_sync_contacts),
                        icon = Icons.Outlined.ContactPhone,
                        tint = SettingsTint.data,
                        trailing = settingsSwitch(syncContacts) {
                            // UI state and prefs are updated synchronously before the async work
                            // starts, so the switch flips at once even while a sync is still
                            // pending.
                            syncContacts = it
                            contactsPrefs.syncContacts = it
                            // This scope belongs to the composition, so leaving the screen cancels
                            // a sync or discard that is still running.
                            scope.launch {
                                if (it) {
                                    // Passes whether the address book can currently be read, so
                                    // `sync` gets that answer along with the request.
                                    contactsData.sync(contactsData.book.canReadBook())
                                } else {
                                    contactsData.book.discard()
                                }
                            }
                        },
                        modifier = Modifier.testTag("data.syncContacts"),
                    )
                }
            }

            item(key = "links") {
                SettingsGroup(
                    header = stringResource(R.string.data_section_links),
                    footer = stringResource(R.string.data_link_previews_footer),
                ) {
                    SettingsRow(
                        title = stringResource(R.string.data_link_previews),
                        icon = Icons.Outlined.Link,
                        tint = SettingsTint.data,
                        modifier = Modifier.testTag("data.linkPreviews"),
                        trailing = RowTrailing.Custom {
                            // No local state is flipped here. The switch moves only when
                            // `linkPreviews.enabled` emits a new value, so a failed `set` leaves
                            // it where it was.
                            FalconSwitch(
                                checked = shown,
                                onCheckedChange = {
                                    app.scope.launch(Dispatchers.Main) {
                                        // `set` reports failure by returning false, not by
                                        // throwing. On false, the user gets a warning haptic and a
                                        // connection notice.
                                        if (!linkPreviews.set(it)) {
                                            FalconHaptics.warning(haptics)
                                            Notices.show(
                                                context.getString(R.string.common_failed_check_connection),
                                            )
                                        }
                                    }
                                },
                                modifier = Modifier.testTag("data.linkPreviews.switch"),
                            )
                        },
                    )
                }
            }

            item(key = "drafts") {
                SettingsGroup(footer = stringResource(R.string.data_drafts_footer)) {
                    SettingsRow(
                        title = stringResource(R.string.data_delete_drafts),
                        icon = Icons.Outlined.DeleteSweep,
                        tint = SettingsTint.danger,
                        destructive = true,
                        trailing = RowTrailing.None,
                        onClick = { if (!deleting) showConfirm = true },
                        modifier = Modifier.testTag("data.deleteDrafts"),
                    )
                }
            }
        }
    }

    if (showConfirm) {
        FalconConfirmSheet(
            actions = listOf(
                ConfirmAction(
                    title = stringResource(R.string.action_delete),
                    destructive = true,
                ) {
                    // The sheet closes and `deleting` is set before the coroutine starts, which
                    // locks the row for the whole request.
                    showConfirm = false
                    deleting = true
                    scope.launch {
                        // The server delete runs first. Local drafts are cleared only if it
                        // succeeds, so a network failure leaves local drafts untouched.
                        runCatching { app.api.deleteAllDrafts() }
                            .onSuccess {
                                // A failure while clearing local drafts is ignored, and the
                                // success feedback still follows.
                                runCatching { app.drafts.clearAll() }
                                FalconHaptics.success(haptics)
                                Notices.show(context.getString(R.string.data_drafts_deleted))
                            }
                            .onFailure {
                                FalconHaptics.warning(haptics)
                                // `explain` takes the connection message as its fallback text for
                                // the caught error.
                                Notices.show(it.explain(context.getString(R.string.common_failed_check_connection)))
                            }
                        // Reached after either outcome, which unlocks the row for another attempt.
                        deleting = false
                    }
                },
            ),
            onDismiss = { showConfirm = false },
            title = stringResource(R.string.data_delete_drafts_q),
        )
    }
}
