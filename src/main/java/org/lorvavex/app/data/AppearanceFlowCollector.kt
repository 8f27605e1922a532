/*
 * Passes each emitted appearance to the container's appearance sync as a local change.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.design.Appearance

private class AppearanceFlowCollector(
    private val container: AppContainer,
) : FlowCollector<Appearance> {
    override suspend fun emit(value: Appearance) {
        // Not wrapped, so a failure here ends collection.
        container.appearanceSync.onLocalChange(value)
        return
    }
}
