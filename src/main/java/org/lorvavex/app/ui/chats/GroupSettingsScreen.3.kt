package org.lorvavex.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.RequestsEntry
import org.lorvavex.app.data.showsRequestsEntry
import org.lorvavex.app.ui.common.FalconSwitch
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.settings.SettingsDivider
import org.lorvavex.app.ui.settings.SettingsSection
import org.lorvavex.app.ui.settings.SettingsTint

// Persists a chat rename into the locally cached chat list, if the chat is cached.
private suspend fun renameInCache(app: AppContainer, chatId: String, name: String) {
    val current = app.cache.loadChats()
    // An empty cache means no chat list is stored locally, so nothing is written.
    if (current.isEmpty()) return
    // A chat missing from the cache is left out rather than added, so a rename never creates a
    // cache entry.
    if (current.none { it.id == chatId }) return
    // Keeps list order and every other chat unchanged; only the matching entry's name is replaced.
    app.cache.saveChats(current.map { if (it.id == chatId) it.copy(name = name) else it })
}

/**
 * Renders the joining and content-protection sections, each hidden entirely by its flag. Switch
 * state comes from chat, so a toggle shows its new value only once chat is updated.
 */
@Composable
private fun GroupAccessSections(
    chat: Chat,
    requestsShown: Boolean,
    protectShown: Boolean,
    pending: Int,
    busy: String?,
    onRequests: (Boolean) -> Unit,
    onProtect: (Boolean) -> Unit,
    onOpenRequests: (() -> Unit)?,
) {
    if (requestsShown) {
        SettingsSection(
            title = stringResource(R.string.joinreq_section_joining),
            footer = stringResource(R.string.joinreq_toggle_note_group),
        ) {
            SettingsRow(
                stringResource(R.string.joinreq_title), Icons.Default.HowToReg, SettingsTint.account,
                trailing = RowTrailing.Custom {
                    // Disabled while an operation is in progress.
                    FalconSwitch(chat.joinByRequest, onRequests,
                        Modifier.testTag("group.requestsToggle"),
                        enabled = busy == null)
                },
            )
            // Entry to the pending-requests screen; the badge shows the pending count.
            if (onOpenRequests != null && showsRequestsEntry(
                    RequestsEntry.GroupSettings,
                    chatIsGroup = true,
                    amAdmin = true,
                    pendingCount = pending,
                    requestsAvailable = chat.joinByRequest,
                )
            ) {
                // The divider is drawn only when the requests row follows the toggle.
                SettingsDivider()
                SettingsRow(
                    stringResource(R.string.joinreq_title), Icons.Default.PersonAdd, SettingsTint.account,
                    onClick = onOpenRequests,
                    badge = pending.toString(),
                    modifier = Modifier.testTag("group.requests"),
                )
            }
        }
    }

    if (protectShown) {
        // The footer text follows the current protectContent value.
        SettingsSection(
            title = stringResource(R.string.protect_section),
            footer = stringResource(
                if (chat.protectContent) R.string.protect_on_group else R.string.protect_off_group
            ),
        ) {
            SettingsRow(
                stringResource(R.string.protect_toggle), Icons.Default.Block, SettingsTint.privacy,
                trailing = RowTrailing.Custom {
                    // Shares the busy gate with the requests toggle, so both lock together during
                    // any operation.
                    FalconSwitch(chat.protectContent, onProtect,
                        Modifier.testTag("group.protect"), enabled = busy == null)
                },
            )
        }
    }
}
