/*
 * Shows the fixed busy notice once per emitted Int and ignores the value itself.
 */
package org.lorvavex.app

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.ui.common.Notices

internal class BusyTextCollector(
    private val busyText: String,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        Notices.show(busyText)
    }
}
