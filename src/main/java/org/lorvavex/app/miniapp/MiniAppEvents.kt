package org.lorvavex.app.miniapp

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object MiniAppEvents {

    data class Closed(val appId: String, val reason: String)

    /**
     * There is no replay, so events emitted before a collector subscribes are lost.
     */
    private val _closed = MutableSharedFlow<Closed>(extraBufferCapacity = 8)

    val closed: SharedFlow<Closed> = _closed.asSharedFlow()

    /** Emits a close event; null or blank app ids are ignored and a missing reason becomes empty. */
    fun closed(appId: String?, reason: String?) {
        /**
         * tryEmit never suspends; once eight events wait unread, further ones are dropped.
         */
        appId?.ifBlank { null }?.let { id -> this._closed.tryEmit(Closed(id, reason ?: "")) }
    }
}
