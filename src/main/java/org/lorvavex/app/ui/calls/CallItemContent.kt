/*
 * Renders one row of the calls list as a CallCard. For a given index it takes that CallGroup, gets
 * the name, avatar and favorite flag from the contact-card map and the view-model state, and wires
 * the card's actions to chat or profile navigation, to starting a call and to the view model.
 * Reading cards.value and state.value inside invoke means the row is redrawn when either State
 * changes.
 */
package org.lorvavex.app.ui.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.calls.CallPeer
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ContactCard
import org.lorvavex.app.data.canCall
import org.lorvavex.app.data.canVideo
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.TabContext

private class CallItemContent(
    private val items: List<CallGroup>,
    private val tab: TabContext,
    private val app: AppContainer,
    private val unknownPeer: String,
    private val cards: State<Map<String, ContactCard>>,
    private val haptics: HapticFeedback,
    private val vm: CallsViewModel,
    private val state: State<CallsState>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // id is null when the group's first entry has no peer. In that case fav is false, and the
        // profile and favorite actions do nothing.
        val id = group.first.peer?.id
        val name = shownName(unknownPeer, cards, group.first)
        // Prefer a non-blank avatar from the contact card, else the peer's own.
        val avatar = id?.let { cards.value[it]?.avatar?.takeIf { av -> av.isNotBlank() } }
            ?: group.first.peer?.avatar
        val fav = id != null && state.value.favorites.contains(id)
        // allowCall and allowVideo fall back to true when there is no peer, but onCall still does
        // nothing then because it needs a peer. The name passed to the call is worked out again
        // from cards when the call is placed.
        CallCard(
            group = group,
            shownName = name,
            avatar = avatar,
            favorite = fav,
            onOpen = { tab.openChat(group.first.chatId) },
            onCall = { video -> group.first.peer?.let { app.calls.call(CallPeer(it.id, shownName(unknownPeer, cards, group.first), video, group.first.chatId)) } },
            onProfile = { id?.let { tab.openProfile(it) } },
            onToggleFavorite = {
                id?.let {
                    // The haptic fires only when there is an id, and before the toggle runs.
                    FalconHaptics.action(haptics)
                    vm.toggleFavorite(it)
                }
            },
            onDelete = { vm.remove(group) },
            modifier = scope.run { Modifier.animateItem() },
            allowCall = group.first.peer?.canCall ?: true,
            allowVideo = group.first.peer?.canVideo ?: true,
        )
    }
}
