/*
 * Copies the recovery codes held in shared state to the clipboard as one sensitive clip, then sets
 * the note to the copied message.
 */
package org.lorvavex.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import org.lorvavex.app.R

/**
 * Put the recovery codes on the clipboard, one per line, marked sensitive.
 */
internal suspend fun copyRecoveryCodes(
    clipboard: Clipboard,
    context: Context,
    recoveryCodes: MutableState<List<String>>,
    note: MutableState<String?>,
) {
    // Codes ["A1", "B2"] become "A1\nB2", one code per line.
    val text = recoveryCodes.value.joinToString("\n")
    clipboard.setClipEntry(
        ClipEntry(sensitiveClip(context.getString(R.string.twofactor_codes_label), text)),
    )
    note.value = context.getString(R.string.twofactor_codes_copied)
}
