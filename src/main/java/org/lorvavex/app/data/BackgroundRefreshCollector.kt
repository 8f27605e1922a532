/*
 * Turns each true signal into a worker sync with the energy setting as read at that moment.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.flow.FlowCollector

import org.lorvavex.app.design.EnergySettings
import org.lorvavex.app.push.BackgroundRefreshWorker

/** Keeps the background refresh worker aligned with the user's energy setting. */
internal class BackgroundRefreshCollector(
    private val container: AppContainer
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Reading the setting on each emit picks up any change made since the last signal.
            BackgroundRefreshWorker.sync(
                container.appContext,
                EnergySettings.of(container.appContext).refreshesInBackground
            )
        }
    }
}
