/*
 * Keeps an in-memory record of channel deletions made by this process. track holds a deferred per
 * chat while the request runs. deletedByMe awaits that deferred's outcome when one is pending, and
 * otherwise checks the set of chats whose deletion succeeded.
 */
package org.lorvavex.app.data

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred

object ChannelDeletions {
    private val confirmed = Collections.synchronizedSet(mutableSetOf<String>())
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    /** Runs [request] as a deletion of [chatId]; while it runs, [deletedByMe] waits for its outcome. */
    suspend fun <T> track(chatId: String, request: suspend () -> T): T {
        val ownership = CompletableDeferred<Boolean>()
        pending[chatId] = ownership
        return try {
            request().also {
                confirmed.add(chatId)
                // The two-argument remove keeps a newer track call for the same chat in place.
                pending.remove(chatId, ownership)
                ownership.complete(true)
            }
        } catch (t: Throwable) {
            pending.remove(chatId, ownership)
            ownership.complete(false)
            throw t
        }
    }

    fun isMine(chatId: String): Boolean = chatId in confirmed
    suspend fun deletedByMe(chatId: String): Boolean =
        pending[chatId]?.await() ?: isMine(chatId)
}
