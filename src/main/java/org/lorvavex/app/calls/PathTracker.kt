package org.lorvavex.app.calls

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Smooths jumpy RTT readings: shows the median of the last few readings,
 * updated only on a noticeable move, and starts over when the path kind changes.
 */
class PathTracker {
    var last: PathSample? = null
        private set

    /** Smoothed path and RTT to show. */
    var shown: CallLinkPath? = null
        private set

    /** Worst RTT seen during the call. */
    var worstRttMs: Double = 0.0
        private set

    private val recent = ArrayDeque<Double>()
    private val all = ArrayList<Double>()

    /** Returns whether the path kind has changed. */
    fun feed(sample: PathSample): Boolean {
        // With nothing shown yet, the first sample always counts as a change.
        val changed = shown?.kind != sample.kind
        last = sample
        if (changed) {
            recent.clear()
            shown = CallLinkPath(sample.kind, null)
        }
        // A sample without RTT still updates the path kind but not the RTT figures.
        val rtt = sample.rttMs ?: return changed
        recent.addLast(rtt)
        while (recent.size > RECENT) recent.removeFirst()
        // Past the cap, later readings are dropped, so the call median covers the first 1800
        // readings.
        if (all.size < MAX_SAMPLES) all.add(rtt)
        if (rtt > worstRttMs) worstRttMs = rtt
        val candidate = roundTo10(median(recent))
        val oldMs = shown?.rttMs
        // An RTT of 300 shown with a median of 320 stays at 300: 20 is below 10% of 300.
        if (oldMs == null || moved(oldMs, candidate)) {
            shown = CallLinkPath(sample.kind, candidate)
        }
        return changed
    }

    /** Median RTT over the whole call, or null without readings. */
    fun medianRttMs(): Double? = if (all.isEmpty()) null else median(all)

    fun reset() {
        recent.clear()
        all.clear()
        shown = null
        last = null
        worstRttMs = 0.0
    }

    companion object {
        const val RECENT = 3
        const val MIN_STEP_MS = 20
        const val MIN_STEP_SHARE = 0.1

        // Cap on readings kept for the call median.
        const val MAX_SAMPLES = 1800

        /**
         * Needs at least one value; an empty collection throws on index -1.
         */
        fun median(values: Collection<Double>): Double {
            val sorted = values.sorted()
            val mid = sorted.size / 2
            return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
        }

        /**
         * 134.9 becomes 130; 135 becomes 140 because halves round up.
         */
        fun roundTo10(ms: Double): Int = (ms / 10).roundToInt() * 10

        fun moved(current: Int, next: Int): Boolean {
            val delta = abs(next - current)
            // Both floors apply: at 100 ms a 20 ms move counts, at 300 ms it takes 30 ms.
            return delta >= MIN_STEP_MS && delta >= current * MIN_STEP_SHARE
        }
    }
}
