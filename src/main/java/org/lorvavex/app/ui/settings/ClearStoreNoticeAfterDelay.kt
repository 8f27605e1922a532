/*
 * Waits 2500 milliseconds, then clears the store notice to null.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearStoreNoticeAfterDelay(storeNotice: MutableState<String?>) {
    delay(2500)
    storeNotice.value = null
}
