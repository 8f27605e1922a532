package org.lorvavex.app.ui.chats

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import org.lorvavex.app.ui.common.closeOpenSwipeRow

/**
 * System Back closes any open swipe row first. Only when nothing is open does Back reach the
 * real handler.
 */
@Composable
internal fun CloseSwipeRowOnBack() {
  val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
  DisposableEffect(dispatcher) {
    // Without a dispatcher owner there is nothing to register, so disposal has nothing to undo.
    val backPress = dispatcher ?: return@DisposableEffect onDispose {}
    val callback =
        object : OnBackPressedCallback(true) {
          override fun handleOnBackPressed() {
            if (closeOpenSwipeRow()) return // a swipe row was open — just closed it
            // Not consumed here, so pass the back press on to the next handler.
            isEnabled = false
            backPress.onBackPressed()
            isEnabled = true
          }
        }
    // The most recently added callback runs first, so this one sees Back before earlier handlers.
    backPress.addCallback(callback)
    onDispose { callback.remove() }
  }
}
