/*
 * Callback that clears menuFor and then shares the theme's shareLink text through shareText using
 * the stored context.
 */
package org.lorvavex.app.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.design.CustomTheme

internal class ShareThemeAction(
    private val context: Context,
    private val theme: CustomTheme,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing runs first, so menuFor is null before sharing begins.
        menuFor.value = null
        shareText(context, theme.shareLink)
    }
}
