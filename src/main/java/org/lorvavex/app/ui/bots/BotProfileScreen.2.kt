package org.lorvavex.app.ui.bots

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.settings.shareText

/** Unblocks the bot and, on success, opens its chat with "/start". */
private fun botProfileScreenRestart(
    scope: CoroutineScope,
    profile: MutableState<BotProfile?>,
    busy: MutableState<Boolean>,
    container: AppContainer,
    context: Context,
    onOpenChat: (String) -> Unit,
) {
    // Nothing happens before the profile has loaded, or while another bot action holds the busy
    // flag.
    val bot = profile.value ?: return
    if (busy.value) return
    scope.launch {
        val ok = runCatching { container.api.unblock(bot.id) }.isSuccess
        if (ok) {
            // Marks the bot started and not stopped locally, so the Stop entry can appear again
            // without reloading the profile.
            profile.value = bot.copy(started = true, stopped = false)
            botProfileScreenOpenChat(scope, profile, busy, context, onOpenChat, container, "/start")
        } else {
            Notices.show(context.getString(R.string.bot_failed))
        }
    }
}

/** Opens the personal chat with the management bot; with a manage handler and the manage flag on,
 * the bot id goes to that handler instead. */
private fun botProfileScreenManage(
    onManage: ((String) -> Unit)?,
    scope: CoroutineScope,
    profile: MutableState<BotProfile?>,
    busy: MutableState<Boolean>,
    context: Context,
    container: AppContainer,
    onOpenChat: (String) -> Unit,
) {
    val bot = profile.value ?: return
    // This hand-off makes no network call and leaves the busy flag alone, so a running action
    // never blocks it.
    if (onManage != null && BotsSupport.manage.value) { onManage(bot.id); return }
    val management = BotsSupport.nestId ?: "b07b07b0-fb00-4000-8000-00000000b075"
    if (busy.value) return
    // Set before launching, so a second tap during the request returns early; it is cleared
    // whether or not a chat id came back.
    busy.value = true
    scope.launch {
        val chatId = runCatching { container.api.personalChat(management).id }.getOrNull()
        busy.value = false
        if (chatId == null) {
            Notices.show(context.getString(R.string.bot_failed))
        } else {
            // Runs in container.scope rather than the caller's scope, so the follow-up does not
            // depend on the screen's scope staying active after the chat opens.
            container.scope.launch { botProfileScreenManage11(container, chatId, bot, management) }
            onOpenChat(chatId)
        }
    }
}

private fun botProfileShare(context: Context, bot: BotProfile) {
    shareText(context, "https://app.example/@" + bot.username)
}

@Composable
private fun ColumnScope.botProfileMenuItems(
    bot: BotProfile,
    onAddBot: ((String, String) -> Unit)?,
    profile: MutableState<BotProfile?>,
    onManage: ((String) -> Unit)?,
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
    onOpenChat: (String) -> Unit,
    groupsOn: State<Boolean>,
    menuOpen: MutableState<Boolean>,
    working: MutableState<Boolean>,
    confirmClear: MutableState<Boolean>,
    confirmStop: MutableState<Boolean>,
    confirmReport: MutableState<Boolean>,
) {
    // Both entries need canAddToChats and an add handler; the second argument names the kind of
    // chat to add the bot to.
    if (canAddToChats(bot, groupsOn.value) && onAddBot != null) {
        FalconMenuItem(stringResource(R.string.botg_profile_add_group), Icons.Filled.GroupAdd, {
            onAddBot(bot.id, "group")
            menuOpen.value = false
        })
        FalconMenuItem(stringResource(R.string.botg_profile_add_channel), Icons.Filled.Campaign, {
            onAddBot(bot.id, "channel")
            menuOpen.value = false
        })
    }
    if (bot.isOwner) {
        FalconMenuItem(stringResource(R.string.bot_manage), Icons.Filled.Tune, {
            menuOpen.value = false
            botProfileScreenManage(onManage, scope, profile, working, context, container, onOpenChat)
        })
    }
    if (bot.chatId != null) {
        FalconMenuItem(stringResource(R.string.profile_menu_clear), Icons.Filled.CleaningServices, { menuOpen.value = false; confirmClear.value = true }, destructive = true)
    }
    // Owners get Manage, others get Stop and Report. Stop appears only while the status is
    // "active" and the bot is not stopped.
    if (!bot.isOwner) {
        if (bot.status == "active" && !bot.stopped) {
            FalconMenuItem(stringResource(R.string.bot_stop), Icons.Filled.Block, { menuOpen.value = false; confirmStop.value = true }, destructive = true)
        }
        FalconMenuItem(stringResource(R.string.bot_report), Icons.Filled.Flag, { menuOpen.value = false; confirmReport.value = true }, destructive = true)
    }
}
