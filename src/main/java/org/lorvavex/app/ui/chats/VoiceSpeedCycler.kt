/*
 * Advances the voice playback speed through app.voice.cycleSpeed on each invocation.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.AppContainer

private class VoiceSpeedCycler(private val app: AppContainer) : () -> Unit {

    override fun invoke() {
        app.voice.cycleSpeed()
    }
}
