package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.ProtectedIn
import org.lorvavex.app.data.ViewerGuard

// Small state helpers that write to or read from Compose state holders
// used by the channel info screen.

private fun setMessageState(state: MutableState<Message>, value: Message) {
  // Writing value schedules recomposition of its readers; whether an equal value is skipped
  // depends on the policy the state was created with.
  state.value = value
}

/**
 * Null is stored as is and stays distinct from zero.
 */
private fun setCountState(state: MutableState<Int?>, value: Int?) {
  state.value = value
}

private fun setMediaList(state: MutableState<List<MediaItem>>, value: List<MediaItem>) {
  state.value = value
}

private fun setViewerGuard(
  state: MutableState<ViewerGuard>,
  value: ViewerGuard,
) {
  state.value = value
}

private fun setMediaItem(
  state: MutableState<MediaItem>,
  value: MediaItem,
) {
  state.value = value
}

private fun setSecondMediaItem(
  state: MutableState<MediaItem>,
  value: MediaItem,
) {
  state.value = value
}

private fun setProtectedIn(
  state: MutableState<ProtectedIn>,
  value: ProtectedIn,
) {
  state.value = value
}

private fun setOtherProtectedIn(
  state: MutableState<ProtectedIn>,
  value: ProtectedIn,
) {
  state.value = value
}

/**
 * A read inside composition subscribes the caller, so later writes recompose it.
 */
private fun readFlag(state: State<Boolean>): Boolean = state.value

private fun readCounts(state: State<Map<String, Int>>): Map<String, Int> = state.value

private fun setChatType(state: MutableState<String>, value: String) {
  state.value = value
}
