package org.lorvavex.app.calls

import kotlinx.coroutines.coroutineScope

/**
 * Runs a negotiation block inside its own coroutine scope and returns its result.
 *
 * Internal implementation detail of [CallMedia]; do not call or construct from outside `calls/`.
 */
internal suspend fun <T> runNegotiation(block: suspend () -> T): T = coroutineScope { block() }
