/*
 * Renders one row of the folder editor's chat list. It reads the chat at index i and marks it as
 * inside when its id is in the shared picked set. The row gets a remembered ToggleChatPick that
 * flips that membership. The row's last flag compares i with visible's last index.
 */
package org.lorvavex.app.ui.settings

import android.content.res.Resources

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback

import org.lorvavex.app.data.Chat
import org.lorvavex.app.ui.chats.rowTitle

/** One chat row of the folder's member list, with a tap to toggle. */
internal class FolderChatItem(
    private val items: List<Chat>,
    private val picked: MutableState<Set<String>>,
    private val myId: String,
    private val res: Resources,
    private val visible: List<Chat>,
    private val haptics: HapticFeedback,
) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val chat = items[i]
        val inside = chat.id in picked.value
        // The toggle is keyed on inside, so it is rebuilt after each flip with the current
        // membership.
        FolderChatRow(
            chat, myId, rowTitle(chat, myId, res), inside,
            i == 0, i == visible.lastIndex,
            remember(haptics, inside, chat) { ToggleChatPick(haptics, picked, inside, chat) },
        )
    }
}
