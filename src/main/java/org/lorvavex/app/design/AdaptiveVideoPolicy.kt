package org.lorvavex.app.design

/**
 * Network-adaptive video quality for one call: picks the [VideoRung] to send on from
 * [NetworkSample]s. Two bad samples in a row step down one rung, two critical ones drop to
 * audio-only, and a clean streak of [upWait] samples steps back up.
 */
class AdaptiveVideoPolicy(rungs: List<VideoRung>, var autoReduce: Boolean = true) {

    /**
     * Never empty, so [current] and [audioOnlyIndex] always point at a rung. Index 0 is the top
     * rung and the last rung is treated as audio-only.
     */
    var rungs: List<VideoRung> = rungs.ifEmpty { listOf(VideoRung.AudioOnly) }
        private set
    var index: Int = 0
        private set

    private var badStreak = 0
    private var goodStreak = 0
    private var criticalStreak = 0
    private var warmup = 5
    private var sinceUp = Int.MAX_VALUE
    private var upWait = 5 // doubles (up to 30) when a step-up relapses within 5 samples

    val current: VideoRung get() = rungs[index]
    private val audioOnlyIndex: Int get() = rungs.size - 1

    fun recap(newRungs: List<VideoRung>) {
        val was = current
        rungs = newRungs.ifEmpty { listOf(VideoRung.AudioOnly) }
        // Stays audio-only if it was before. Otherwise it takes the first video rung no higher in
        // both height and fps, or the top rung if none fits. For example, 720p30 against [1080p30,
        // 720p30, 360p15, audio] gives 1.
        index = if (was.audioOnly) audioOnlyIndex
        else rungs.indexOfFirst { !it.audioOnly && it.height <= was.height && it.fps <= was.fps }.let { if (it >= 0) it else 0 }
        badStreak = 0; goodStreak = 0; criticalStreak = 0; warmup = 3
    }

    fun feed(sample: NetworkSample): Boolean {
        val coldStart = warmup == 0 // true once warmup is over; only then is the outgoing rate judged
        if (warmup > 0) warmup--
        if (sinceUp < Int.MAX_VALUE) sinceUp++

        val outgoingKbps = sample.outgoingKbps
        // A missing outgoing rate never counts as critical.
        val critical = sample.lossPercent > 15.0 || sample.rttMs > 1000.0 ||
            (coldStart && !current.audioOnly && (outgoingKbps ?: Double.MAX_VALUE) < 150.0)
        criticalStreak = if (critical) criticalStreak + 1 else 0
        if (criticalStreak >= 2 && index != audioOnlyIndex) {
            return determine(audioOnlyIndex, false)
        }
        if (critical) { goodStreak = 0; return false }

        // Audio-only: a clean streak of upWait samples brings video back.
        val lowSignal = current.audioOnly
        if (lowSignal) {
            goodStreak = if (sample.lossPercent < 3.0 && sample.rttMs < 400.0) goodStreak + 1 else 0
            if (goodStreak < upWait) return false
            // Auto mode steps up one rung; manual mode returns to the top rung.
            return determine(if (autoReduce) index - 1 else 0, up = true)
        }

        // maxBitrate is compared with kbps * 1000, so at 1,000,000 any rate below 700 kbps is bad.
        // A sample between the good and bad limits resets both streaks.
        val bad = sample.lossPercent > 5.0 || sample.rttMs > 450.0 ||
            (coldStart && outgoingKbps != null && outgoingKbps * 1000.0 < current.maxBitrate * 0.7)
        val good = sample.lossPercent < 2.0 && sample.rttMs < 300.0 &&
            !(coldStart && outgoingKbps != null && outgoingKbps * 1000.0 < current.maxBitrate * 0.7)
        badStreak = if (bad) badStreak + 1 else 0
        goodStreak = if (good) goodStreak + 1 else 0
        if (!autoReduce) return false // manual mode: no stepping between video rungs

        // Stepping down stops above audio-only. A relapse within 5 samples of a step-up doubles
        // the clean streak needed for the next one, up to 30.
        if (badStreak >= 2 && index < audioOnlyIndex - 1) {
            // upWait goes 5, 10, 20, 30 and never comes back down.
            if (sinceUp <= 5) upWait = minOf(upWait * 2, 30)
            return determine(index + 1)
        } else if (goodStreak >= upWait && index > 0) {
            return determine(index - 1, up = true)
        }
        return false
    }

    private fun determine(newIndex: Int, up: Boolean = false): Boolean {
        val clipped = newIndex.coerceIn(0, audioOnlyIndex)
        // When the index does not move, the streaks are kept as they are.
        if (clipped == index) return false
        index = clipped
        badStreak = 0; goodStreak = 0; criticalStreak = 0
        sinceUp = if (up) 0 else Int.MAX_VALUE // only a step-up opens the relapse window
        if (!up) warmup = 2 // skip the outgoing-rate check for the next two samples
        return true
    }
}
