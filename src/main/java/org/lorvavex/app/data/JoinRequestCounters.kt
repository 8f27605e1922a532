package org.lorvavex.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Live pending-join-request counts per channel, plus the state set by join-request pushes.
 */
object JoinRequestCounters {
    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val counts = _counts.asStateFlow()

    /** The channel whose pending card a join-request push asked to open. */
    val openCard = MutableStateFlow<String?>(null)

    /** The channel of a join-request list notification that was pushed. */
    val pushedList = MutableStateFlow<String?>(null)

    /**
     * Channels absent from the map read as zero.
     */
    fun pending(chatId: String): Int = _counts.value[chatId] ?: 0

    suspend fun refresh(api: Api) {
        // Skip the request while the feature flag is off.
        if (!ChannelsFeature.joinreq1.value) {
            _counts.value = emptyMap()
            return
        }
        // A failed request keeps the previous counts. Zero counts are dropped, and for a repeated
        // chatId the last entry wins.
        runCatching { api.joinRequestCounts() }.onSuccess { list ->
            _counts.value = list.filter { it.pending > 0 }.associate { it.chatId to it.pending }
        }
    }

    /** Sets one channel's count; a count of zero or less removes the channel. */
    fun set(chatId: String, pending: Int) {
        // update retries on concurrent writes, so simultaneous calls do not lose each other's
        // changes.
        _counts.update { if (pending > 0) it + (chatId to pending) else it - chatId }
    }

    /** Clears one channel's count. */
    fun forget(chatId: String) = set(chatId, 0)

    /** Clears all counts and the open card. */
    fun reset() {
        _counts.value = emptyMap()
        openCard.value = null
    }
}
