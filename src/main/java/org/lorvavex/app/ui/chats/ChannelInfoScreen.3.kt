package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection
import org.lorvavex.app.ui.common.FalconSubmenu

// Builds the more-menu items of the channel info screen and their click handlers.
@Composable
private fun ColumnScope.channelMoreMenuItems(
    isOwner: Boolean,
    linkState: MutableState<LinkState>,
    lastMessage: MutableState<Message?>,
    profile: MutableState<String?>,
    canFetchHistory: State<Boolean>,
    onSearchClick: () -> Unit,
    scope: CoroutineScope,
    chat: MutableState<Chat?>,
    container: AppContainer,
    myId: String,
    context: Context,
    loaded: Chat,
    onFilesClick: () -> Unit,
    onStatsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    menuOpen: MutableState<Boolean>,
    copiedTag: MutableState<String?>,
    autoDeleteTarget: MutableState<Int?>,
    clearConfirmOpen: MutableState<Boolean>,
    qrLink: MutableState<String?>,
    leaveConfirmOpen: MutableState<Boolean>,
    reportContextLoading: MutableState<Boolean>,
    reportContext: MutableState<ReportContext?>,
) {
    // Share and QR both depend on this. Share appears only once the link state is Ready with a
    // URL, so a loading or failed link hides it.
    val readyLink = linkState.value as? LinkState.Ready
    val channelLink = readyLink?.url
    // Only a non-owner can report, and only a message sent by someone else.
    val reportTarget = lastMessage.value
        ?.takeIf { !isOwner && it.senderId != profile.value }
    // Owners never get Report. A non-owner gets it if either older history can be fetched or the
    // last message is someone else's to point at.
    val reportEnabled = !isOwner && (canFetchHistory.value || reportTarget != null)
    val items = channelMoreMenu(
        isOwner = isOwner,
        showShare = channelLink != null,
        showReport = reportEnabled,
    )
    // A divider goes between sections only, never before the first.
    items.forEachIndexed { index, sectionAllowed ->
        if (index > 0) FalconMenuSection()
        sectionAllowed.forEach { allowed ->
            val modifier = Modifier.testTag(allowed.tag)
            when (allowed) {
                ChannelMoreItem.Search -> {
                    val label = stringResource(R.string.chinfo_menu_search)
                    // Every handler closes the menu before acting, so the menu is gone when the
                    // next screen or dialog appears.
                    val close = remember(onSearchClick) { { menuOpen.value = false; onSearchClick() } }
                    FalconMenuItem(label = label, icon = Icons.Outlined.Search, onClick = close, modifier = modifier)
                }
                ChannelMoreItem.Share -> {
                    val label = stringResource(R.string.chinfo_menu_share_link)
                    // The MutableState holders are passed as objects, so the handler reads their
                    // values at click time even though the lambda is remembered.
                    val share = remember(scope, linkState, chat, container, myId, context, loaded) {
                        {
                            menuOpen.value = false
                            shareLink(scope, context, loaded, linkState, chat, profile, container, myId)
                        }
                    }
                    FalconMenuItem(label = label, icon = Icons.Outlined.IosShare, onClick = share, modifier = modifier)
                }
                ChannelMoreItem.Qr -> {
                    val label = stringResource(R.string.chinfo_menu_qr)
                    val qr = remember(scope, linkState, chat, container, myId, context) {
                        {
                            menuOpen.value = false
                            // The QR link is resolved in a coroutine and handed back through
                            // qrLink rather than returned, so the dialog opens when it is set.
                            scope.launch { qrCodeLauncher(linkState, chat, profile, container, myId, context, qrLink) }
                        }
                    }
                    FalconMenuItem(label = label, icon = Icons.Outlined.QrCode, onClick = qr, modifier = modifier)
                }
                ChannelMoreItem.Files -> {
                    val label = stringResource(R.string.chinfo_menu_files)
                    val files = remember(onFilesClick) { { menuOpen.value = false; onFilesClick() } }
                    FalconMenuItem(label = label, icon = Icons.Outlined.PhotoLibrary, onClick = files, modifier = modifier)
                }
                ChannelMoreItem.Stats -> {
                    val label = stringResource(R.string.chinfo_menu_stats)
                    val stats = remember(onStatsClick) { { menuOpen.value = false; onStatsClick() } }
                    FalconMenuItem(label = label, icon = Icons.Outlined.BarChart, onClick = stats, modifier = modifier)
                }
                ChannelMoreItem.SettingsInfo -> {
                    val label = stringResource(R.string.chinfo_settings)
                    val settings = remember(onSettingsClick) { { menuOpen.value = false; onSettingsClick() } }
                    FalconMenuItem(label = label, icon = Icons.Outlined.Info, onClick = settings, modifier = modifier)
                }
                ChannelMoreItem.AutoDelete -> {
                    val title = stringResource(R.string.chinfo_menu_autodelete)
                    FalconSubmenu(title = title, icon = Icons.Outlined.Timer, modifier = modifier) {
                        autoDeleteSteps.forEach { value ->
                            val label = autoDeleteTitle(value)
                            // Marks the step equal to the chat's present setting as selected, so
                            // exactly one row is checked when the setting is one of the steps.
                            val current = value == loaded.autoDeleteSeconds
                            val pick = remember(value, loaded, scope, container, myId, context, chat) {
                                {
                                    menuOpen.value = false
                                    // Picking the current step does nothing. Turning auto-delete
                                    // off applies 0 at once, while any other value only stores the
                                    // target so a confirmation dialog can apply it.
                                    when (autoDeleteChoice(value, loaded.autoDeleteSeconds)) {
                                        AutoDeleteChoice.Same -> Unit
                                        // 0 is the value written for the TurnOff choice.
                                        AutoDeleteChoice.TurnOff -> applyAutoDelete(scope, container, myId, context, profile, chat, copiedTag, 0)
                                        AutoDeleteChoice.Confirm -> { autoDeleteTarget.value = value }
                                    }
                                }
                            }
                            // Steps carry no test tag; only the submenu row is tagged.
                            FalconMenuItem(label = label, icon = null, selected = current, onClick = pick)
                        }
                    }
                }
                ChannelMoreItem.Clear -> {
                    val label = stringResource(R.string.chinfo_menu_clear)
                    // Clear only opens its confirmation dialog; nothing is deleted from the menu
                    // itself.
                    val clear = remember { { menuOpen.value = false; clearConfirmOpen.value = true } }
                    FalconMenuItem(label = label, icon = Icons.Outlined.DeleteSweep, onClick = clear, modifier = modifier)
                }
                ChannelMoreItem.Leave -> {
                    val label = stringResource(R.string.group_leave_channel)
                    // Leave likewise only opens a confirmation.
                    val leave = remember { { menuOpen.value = false; leaveConfirmOpen.value = true } }
                    FalconMenuItem(
                        label = label, icon = Icons.AutoMirrored.Filled.Logout, destructive = true, onClick = leave,
                        modifier = modifier,
                    )
                }
                ChannelMoreItem.Report -> {
                    val label = stringResource(R.string.profile_report)
                    val target = reportTarget
                    // Keyed on reportTarget so the click handler reports the last message seen at
                    // this composition, not one from an earlier frame.
                    val report = remember(canFetchHistory, reportTarget) {
                        { onReportClick(target, menuOpen, canFetchHistory, reportContextLoading, reportContext) }
                    }
                    FalconMenuItem(
                        label = label, icon = Icons.Outlined.Flag, destructive = true, onClick = report,
                        modifier = modifier,
                    )
                }
            }
        }
    }
}
