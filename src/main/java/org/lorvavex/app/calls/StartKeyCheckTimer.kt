package org.lorvavex.app.calls

import kotlinx.coroutines.delay

/**
 * The verification deadline, started once a check actually begins. On
 * expiry the digest reports what was missing: with
 * [KeyCheckSession.awaitingAck] the acknowledgement, otherwise the answer.
 */
internal class StartKeyCheckTimer(
	private val gen: Int,
	private val service: CallService,
	private val session: KeyCheckSession,
) {
	suspend fun run() {
		delay(10_000)
		// A timer left over from an earlier call does nothing.
		if (gen != service.generation) return
		// Captured before onTimeout so the label reflects what was pending at expiry.
		val awaitingAck = session.awaitingAck
		session.onTimeout()
		service.publishKeyCheck(
			session,
			if (awaitingAck) "нет подтверждения" else "нет ответа",
		)
	}
}
