/*
 * Callback that clears menuFor and then puts its own theme into editing, paired with false.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState

import org.lorvavex.app.design.CustomTheme

internal class EditThemeAction(
    private val theme: CustomTheme,
    private val menuFor: MutableState<String?>,
    private val editing: MutableState<Pair<CustomTheme, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        // On this path the Boolean half of the pair is false.
        editing.value = theme to false
    }
}
