package org.lorvavex.app.miniapp

import android.os.SystemClock

/**
 * Rate limits for a mini-app page, measured against [now].
 */
class MiniAppGate(private val now: () -> Long = { SystemClock.uptimeMillis() }) {

    // Half of Long.MIN_VALUE, so that subtracting from the current time cannot overflow.
    private var lastTouch = Long.MIN_VALUE / 2
    private var windowStart = Long.MIN_VALUE / 2
    private var inWindow = 0
    private var lastLink = Long.MIN_VALUE / 2

    /** Records the time of the latest user touch. */
    fun touched() {
        lastTouch = now()
    }

    /** Whether a touch was recorded within the last two seconds. */
    fun recentTouch(): Boolean {
        val elapsed = now() - lastTouch
        // A negative elapsed time counts as stale. A touch at 1000 still counts at 3000 but not at
        // 3001.
        return elapsed in 0L..STALE_TOUCH_MS
    }

    /** Allows at most [MESSAGES_PER_SECOND] messages per one-second window. */
    fun takeMessage(): Boolean {
        val here = now()
        // The windows are fixed, not sliding, so up to 100 messages can pass within a short span
        // around a reset.
        if (here - windowStart >= SECOND_MS) {
            windowStart = here
            inWindow = 0
        }
        // Refused messages still count toward the window.
        inWindow++
        return inWindow <= MESSAGES_PER_SECOND
    }

    /** Allows at most one link per second. */
    fun takeLink(): Boolean {
        val here = now()
        // A refused link leaves lastLink unchanged, so the wait runs from the last allowed link.
        if (here - lastLink < SECOND_MS) return false
        lastLink = here
        return true
    }

    private companion object {

        private const val STALE_TOUCH_MS = 2_000L

        private const val MESSAGES_PER_SECOND = 50

        private const val SECOND_MS = 1_000L
    }
}
