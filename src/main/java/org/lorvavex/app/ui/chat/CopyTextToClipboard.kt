/*
 * Puts caller-built text on the clipboard as a plain-text entry labelled messages.
 */
package org.lorvavex.app.ui.chat

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

private suspend fun copyText(clipboard: Clipboard, text: String) =
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("messages", text)))
