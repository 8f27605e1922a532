package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState

/** Refresh handler: re-fetch everything, then stop the spinner. */
private suspend fun reloadChatListAndStopRefreshing(vm: ChatListViewModel, refreshing: MutableState<Boolean>) {
  // Runs in order: the spinner is cleared only after reloadAll returns.
  vm.reloadAll(); refreshing.value = false
}
