/*
 * Calls the container's stopVoice on every true value and ignores false ones.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.flow.FlowCollector

internal class VoiceStopCollector(private val container: AppContainer) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) container.stopVoice()
    }
}
