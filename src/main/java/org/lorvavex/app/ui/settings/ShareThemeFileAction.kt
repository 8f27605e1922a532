/*
 * Callback that clears menuFor and then passes the whole theme to shareThemeFile using the stored
 * context.
 */
package org.lorvavex.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.design.CustomTheme

internal class ShareThemeFileAction(
    private val context: Context,
    private val theme: CustomTheme,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        // Unlike ShareThemeAction, this passes the full theme rather than only its shareLink.
        shareThemeFile(context, theme)
    }
}
