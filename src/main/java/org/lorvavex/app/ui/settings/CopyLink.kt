/*
 * Copies the link to the clipboard as plain text labelled with a string resource, plays a success
 * haptic, then holds linkCopied true for two seconds so the screen can show feedback.
 */
package org.lorvavex.app.ui.settings

import android.content.ClipData
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.design.FalconHaptics

internal suspend fun copyLink(
    clipboard: Clipboard,
    context: Context,
    link: String,
    haptics: HapticFeedback,
    linkCopied: MutableState<Boolean>,
) {
    val entry = ClipData.newPlainText(context.getString(R.string.settings_my_link), link)
    clipboard.setClipEntry(ClipEntry(entry))
    FalconHaptics.success(haptics)
    linkCopied.value = true
    // The flag is cleared only after this 2000 ms suspension completes.
    delay(2_000)
    linkCopied.value = false
}
