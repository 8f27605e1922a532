package org.lorvavex.app.calls

/**
 * Debug hooks for exercising key check failures; both false in normal use.
 */
object CallKeyCheckDebug {
    @Volatile var flipFingerprint: Boolean = false
    @Volatile var wrongReveal: Boolean = false
}
