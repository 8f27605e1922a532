package org.lorvavex.app.ui.chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.mainChatInvite
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

// Returns the channel's main invite link, fetching it if needed. Only admins may fetch it;
// everyone else gets null.
internal suspend fun ensureLink(
  linkState: MutableState<LinkState>,
  chat: MutableState<Chat?>,
  myId: MutableState<String>,
  app: AppContainer,
  chatId: String,
  context: Context,
): String? {
  (linkState.value as? LinkState.Ready)?.let { return it.url }
  val current = chat.value
  val isAdmin = current != null && amChannelAdmin(current, myId.value)
  if (!isAdmin) return null
  // A later call fetches again after a failure, because only Ready returns early. Calls made while
  // this one is loading also start their own fetch.
  linkState.value = LinkState.Loading
  return runCatching { app.api.mainChatInvite(chatId) }.fold(
    onSuccess = { invite ->
      linkState.value = LinkState.Ready(invite.url)
      invite.url
    },
    onFailure = { e ->
      linkState.value = LinkState.Failed
      Notices.show(e.explain(context, R.string.chinfo_link_failed))
      null
    },
  )
}

// Reloads the channel on every resume and cancels the load on pause or dispose.
private fun LifecycleResumePauseEffectScope.reloadOnResume(
  scope: CoroutineScope,
  myId: MutableState<String>,
  app: AppContainer,
  chat: MutableState<Chat?>,
  chatId: String,
  loadFailed: MutableState<String?>,
  context: Context,
): LifecyclePauseOrDisposeEffectResult {
  // Each resume starts a fresh load. Cancelling it on pause stops a stale load from writing into
  // chat or loadFailed after the screen has left the foreground.
  val job = scope.launch { reload(app, myId, chatId, chat, loadFailed, context, false) }
  return onPauseOrDispose { job.cancel() }
}

private fun setMute(
  target: Chat?,
  scope: CoroutineScope,
  muteBusy: MutableState<Boolean>,
  app: AppContainer,
  chatId: String,
  context: Context,
  onChanged: () -> Unit,
  myId: MutableState<String>,
  chat: MutableState<Chat?>,
  seconds: Int,
) {
  // A null chat or a request already in flight makes the tap do nothing, so mute requests never
  // overlap.
  if (target == null || muteBusy.value) return
  muteBusy.value = true
  scope.launch {
    runCatching { app.api.setMute(chatId, seconds) }
      .onSuccess { state ->
        // Reflect the new mute state on our own member entry.
        chat.value = target.copy(
          members = target.members.map { member ->
            if (member.userId == myId.value) {
              // The copy is built from target, the chat as it was when the tap happened, and only
              // our own member entry changes.
              member.copy(muted = state.isMuted, mutedUntil = state.mutedUntil)
            } else {
              member
            }
          },
        )
        Notices.show(
          context.getString(if (state.isMuted) R.string.chinfo_muted else R.string.chinfo_unmuted),
        )
        onChanged()
      }
      .onFailure { e -> Notices.show(e.explain(context, R.string.chinfo_mute_failed)) }
    // runCatching catches every failure, so the busy flag is cleared after both success and
    // failure.
    muteBusy.value = false
  }
}

private fun copyLink(context: Context, url: String) {
  // If no clipboard service is available, the copy is skipped.
  context.getSystemService(ClipboardManager::class.java)
    ?.setPrimaryClip(ClipData.newPlainText("link", url))
  Notices.show(context.getString(R.string.chinfo_link_copied))
}

private fun applyAutoDelete(
  scope: CoroutineScope,
  app: AppContainer,
  chatId: String,
  context: Context,
  myId: MutableState<String>,
  chat: MutableState<Chat?>,
  loadFailed: MutableState<String?>,
  seconds: Int,
) {
  scope.launch {
    // A non-positive period turns auto-delete off.
    runCatching { app.api.setAutoDelete(chatId, seconds.takeIf { it > 0 }) }
      .onSuccess {
        val message = if (seconds == 0) {
          context.getString(R.string.chinfo_autodelete_now_off)
        } else {
          context.getString(R.string.chinfo_autodelete_now_on, autoDeleteSpan(context, seconds))
        }
        Notices.show(message)
        // Reload so the shown chat carries the server's new setting.
        reload(app, myId, chatId, chat, loadFailed, context, true)
      }
      .onFailure { e -> Notices.show(e.explain(context, R.string.group_autodelete_failed)) }
  }
}
