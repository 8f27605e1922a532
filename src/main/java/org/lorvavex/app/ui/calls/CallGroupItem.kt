package org.lorvavex.app.ui.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.lorvavex.app.calls.CallPeer
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.canCall
import org.lorvavex.app.data.canVideo
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.TabContext

/**
 * One call group row of the Calls tab: opens the chat, calls back, opens the profile, toggles the
 * favourite and removes the group. Cards and state are read at composition, so rows follow their
 * updates.
 */
@Composable
fun LazyItemScope.CallGroupItem(
    group: CallGroup,
    tab: TabContext,
    container: AppContainer,
    shownName: (CallItem) -> String,
    feedback: HapticFeedback,
    vm: CallsViewModel,
    callsState: CallsState,
) {
    val cards by vm.cardNames.collectAsStateWithLifecycle()
    // Null when the group's first call has no peer; profile and favorite actions then do nothing.
    val id = group.first.peer?.id
    val name = shownName(group.first)
    // Prefer a non-blank avatar from the contact card, else the peer's own.
    val avatar = id?.let { cards[it]?.avatar?.takeIf { av -> av.isNotBlank() } }
        ?: group.first.peer?.avatar
    // Without a peer id a row never shows as favorite.
    val fav = id != null && callsState.favorites.contains(id)
    CallCard(
        group = group,
        name = name,
        avatarPath = avatar,
        favorite = fav,
        onOpen = { tab.openChat(group.first.chatId) },
        onCall = { video -> group.first.peer?.let { container.calls.call(CallPeer(it.id, name, video, group.first.chatId)) } },
        onProfile = { id?.let { tab.openProfile(it) } },
        onToggleFavorite = {
            id?.let {
                // Haptic feedback fires only when a peer id exists to toggle.
                FalconHaptics.action(feedback)
                vm.toggleFavorite(it)
            }
        },
        onRemove = { vm.remove(group) },
        modifier = Modifier.animateItem(),
        canCall = group.first.peer?.canCall ?: true,
        canVideo = group.first.peer?.canVideo ?: true,
    )
}
