/*
 * Waits ms, then runs onTimeout only if the call generation is unchanged.
 */
package org.lorvavex.app.calls

import kotlinx.coroutines.delay

internal class StartTimer(
	private val ms: Long,
	private val gen: Int,
	private val service: CallService,
	private val onTimeout: () -> Unit,
) {
	suspend fun run() {
		delay(ms)
		if (gen == service.generation) onTimeout()
	}
}
