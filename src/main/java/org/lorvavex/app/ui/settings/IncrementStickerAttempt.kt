/*
 * Reads the attempt counter and writes it back one higher.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableIntState

private suspend fun incrementStickerAttempt(attempt: MutableIntState) {
    attempt.intValue = attempt.intValue + 1
}
