package org.lorvavex.app.calls

import java.util.Locale

import org.webrtc.PeerConnection

/**
 * The ordered story of one call.
 *
 * ### Why a head AND a tail
 *
 * A ring buffer alone would discard the events that started the call. Keeping only the first N loses
 * the ending instead. So the timeline keeps the first [HEAD_LIMIT] events and the most recent
 * [TAIL_LIMIT] after them; whatever falls between is counted, not kept.
 */
class CallTimeline(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private var startedAt = clock()
    private val head = ArrayList<String>()
    private val tail = ArrayDeque<String>()

    /** Events dropped between [head] and [tail]. Counted, because a gap should be admitted. */
    private var skipped = 0

    /** True once any event was marked as trouble, or [flagTrouble] was called. */
    var hadTrouble = false
        // The getter is synchronized so that reads see the value set inside note.
        @Synchronized get
        private set

    /** Empty the timeline and restart the clock. */
    @Synchronized
    fun reset() {
        startedAt = clock()
        head.clear()
        tail.clear()
        skipped = 0
        hadTrouble = false
    }

    /**
     * Record one event, stamped with seconds since the timeline started.
     *
     * [trouble] marks the call as having had trouble.
     */
    @Synchronized
    fun note(
        text: String,
        trouble: Boolean = false,
    ) {
        val seconds = (clock() - startedAt) / 1000.0
        // Locale.ROOT keeps a decimal point whatever the device locale is. For example, 1500 ms is
        // written as "1.5".
        val line = "%.1f %s".format(Locale.ROOT, seconds, text)
        if (trouble) hadTrouble = true
        if (head.size < HEAD_LIMIT) {
            head.add(line)
            return
        }
        // Once the head is full, the tail acts as a ring. Each eviction is counted, so after 100
        // notes, 24 are in the head, 72 in the tail and 4 are skipped.
        tail.addLast(line)
        if (tail.size > TAIL_LIMIT) {
            tail.removeFirst()
            skipped++
        }
    }

    /** Mark the call as having had trouble, without a note of its own. */
    @Synchronized
    fun flagTrouble() {
        hadTrouble = true
    }

    // Checking only the head is enough, because notes reach the tail only after the head is full.
    val isEmpty: Boolean @Synchronized get() = head.isEmpty()

    /**
     * The whole timeline as one line.
     *
     * [skipped] is named rather than hidden, so a reader knows a stretch of the middle is missing.
     */
    val summary: String
        @Synchronized get() {
            val out = ArrayList<String>(head)
            if (skipped > 0) out.add("…пропущено $skipped…")
            out += tail
            return out.joinToString("; ")
        }

    companion object {
        const val HEAD_LIMIT = 24
        const val TAIL_LIMIT = 72
        const val MAX_CHUNKS = 8
        const val CHUNK = 280

        /**
         * Split the timeline into at most [MAX_CHUNKS] numbered chunks of [CHUNK] characters,
         * flagging trouble on the first chunk only.
         */
        fun traceChunks(
            steps: String,
            troubled: Boolean,
        ): List<String> {
            val parts = steps.chunked(CHUNK)
            // Caps the count shown in "i/total" at MAX_CHUNKS, so any text beyond 8 × 280 = 2240
            // characters is dropped. For example, 3000 characters give 11 parts, labelled 1/8 to
            // 8/8. An empty timeline yields no chunks.
            val total = minOf(parts.size, MAX_CHUNKS)
            return parts.take(MAX_CHUNKS).mapIndexed { i, part ->
                val tag = if (troubled && i == 0) "ТРЕВОГА " else ""
                "$tag${i + 1}/$total $part"
            }
        }

        /** A readable name for an ICE state. */
        fun iceName(state: PeerConnection.IceConnectionState?): String =
            when (state) {
                null -> "?"
                PeerConnection.IceConnectionState.NEW -> "новый"
                PeerConnection.IceConnectionState.CHECKING -> "проверка"
                PeerConnection.IceConnectionState.CONNECTED -> "есть"
                PeerConnection.IceConnectionState.COMPLETED -> "есть (готов)"
                PeerConnection.IceConnectionState.FAILED -> "не работает"
                PeerConnection.IceConnectionState.DISCONNECTED -> "пропал"
                PeerConnection.IceConnectionState.CLOSED -> "закрыт"
            }
    }
}
