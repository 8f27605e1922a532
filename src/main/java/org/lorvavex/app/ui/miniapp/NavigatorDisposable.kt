package org.lorvavex.app.ui.miniapp

import androidx.compose.runtime.DisposableEffectResult

import org.lorvavex.app.miniapp.MiniAppHost
import org.lorvavex.app.miniapp.MiniAppNavigator

/** Clear the host navigator only if it is still this navigator. */
internal class NavigatorDisposable(
    private val host: MiniAppHost,
    private val navigator: MiniAppNavigator,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check, so disposing an older effect never clears a navigator that a later one
        // installed.
        if (host.navigator === navigator) host.navigator = null
    }
}
