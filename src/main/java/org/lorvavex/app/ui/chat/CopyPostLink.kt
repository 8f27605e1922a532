/*
 * Copies a message's post link to the clipboard and reports it through a shared note.
 */
package org.lorvavex.app.ui.chat

import android.content.ClipData
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.PostLinks

internal suspend fun copyPostLink(
    clipboard: Clipboard,
    name: String,
    message: Message,
    context: Context,
    note: MutableState<String?>,
) {
    // PostLinks.url builds the link from the name and message id.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("link", PostLinks.url(name, message.id))))
    // Set only after the clipboard write returns.
    note.value = context.getString(R.string.msgmenu_link_copied)
}
