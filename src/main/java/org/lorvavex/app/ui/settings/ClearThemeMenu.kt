/*
 * Callback that resets the shared menuFor state to null whenever invoked.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState

internal class ClearThemeMenu(
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
    }
}
