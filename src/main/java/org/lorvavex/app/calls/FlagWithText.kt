package org.lorvavex.app.calls

/**
 * Pairs the flag with the relay URL that comes with it.
 *
 * Internal implementation detail of [CallMedia]; do not call or construct from outside `calls/`.
 */
internal fun flagWithText(flag: Boolean, text: String?): Pair<Boolean, String?> = flag to text
