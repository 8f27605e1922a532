/*
 * Callback that clears menuFor and then stores its own theme in deleting, so observers of deleting
 * receive that theme.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState

import org.lorvavex.app.design.CustomTheme

internal class DeleteThemeAction(
    private val theme: CustomTheme,
    private val menuFor: MutableState<String?>,
    private val deleting: MutableState<CustomTheme?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        deleting.value = theme
    }
}
