/*
 * Disposal result that turns off keepScreenOn on the view when its effect leaves composition.
 */
package org.lorvavex.app.calls

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnEffect(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
