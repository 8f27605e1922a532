package org.lorvavex.app.data

import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Limit state of the own session, taken from the session flagged current
 * in the `sessions` list.
 */
object OwnSession {

    data class Info(val limitedUntilMs: Long? = null, val temporary: Boolean = false) {
        /**
         * A null limit counts as 0, so this is false.
         */
        fun limitedNow(now: Long = System.currentTimeMillis()) = (limitedUntilMs ?: 0) > now
    }

    private val _info = MutableStateFlow(Info())
    val info: StateFlow<Info> = _info.asStateFlow()

    /** Pick the current session out of a `sessions` list. */
    fun apply(list: List<SessionInfo>) {
        // With no session flagged current, the info stays unchanged.
        val current = list.firstOrNull { it.current } ?: return
        // A limit already in the past is stored as null, so no stale time is kept.
        val until = millis(current.limitedUntil)?.takeIf { it > System.currentTimeMillis() }
        // The session counts as temporary whenever its expiry is non-blank.
        _info.value = Info(until, !current.expiresAt.isNullOrBlank())
    }

    /** Marks the session limited until [iso]; an unparsable or null value is ignored. */
    fun limitedFrom(iso: String?) { millis(iso)?.let { _info.value = _info.value.copy(limitedUntilMs = it) } }

    fun clear() { _info.value = Info() }

    /** Fetches the sessions and applies them; failures are ignored. */
    suspend fun refresh(api: Api) { runCatching { api.sessions() }.onSuccess { apply(it) } }

    /**
     * Unparsable ISO-8601 text gives null instead of throwing.
     */
    private fun millis(iso: String?): Long? = iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
}
