/*
 * Copies the manual key to the clipboard as a sensitive clip, then reports the copy through the
 * shared note state.
 */
package org.lorvavex.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import org.lorvavex.app.R

/** Put the manual key on the clipboard, marked sensitive. */
internal suspend fun copySecret(
    clipboard: Clipboard,
    context: Context,
    secret: String,
    note: MutableState<String?>,
) {
    clipboard.setClipEntry(
        ClipEntry(sensitiveClip(context.getString(R.string.twofactor_key_label), secret)),
    )
    // The note is set only after setClipEntry returns.
    note.value = context.getString(R.string.twofactor_key_copied)
}
