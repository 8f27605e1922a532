package org.lorvavex.app.calls

/** What a mute state reported by the system means for the call's microphone. */
object SystemMuteRules {
    /**
     * The mute to apply when the system reports [reported] after [previous], or null when nothing
     * changed (the system repeats its state with every audio change).
     */
    fun toApply(previous: Boolean, reported: Boolean): Boolean? = if (previous == reported) null else reported
}
