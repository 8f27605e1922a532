/*
 * Copies a message's text to the clipboard as plain text.
 */
package org.lorvavex.app.ui.chat

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import org.lorvavex.app.data.Message

/**
 * Null content becomes an empty string.
 */
internal suspend fun copyMessage(clipboard: Clipboard, message: Message) =
    clipboard.setClipEntry(
        ClipEntry(ClipData.newPlainText("message", message.content.orEmpty()))
    )
