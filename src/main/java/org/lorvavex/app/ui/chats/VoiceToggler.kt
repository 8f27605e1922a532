/*
 * Toggles voice playback for the given source key through app.voice.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.AppContainer

private class VoiceToggler(private val app: AppContainer) : (String) -> Unit {

    override fun invoke(sourceKey: String) {
        app.voice.toggle(sourceKey)
    }
}
