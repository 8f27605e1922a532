/*
 * Keeps a process-wide, thread-safe cache of Mini App cards keyed by lowercased username plus app
 * short name, so repeat loads of the same link within ten minutes skip the API call.
 */
package org.lorvavex.app.ui.miniapp

import java.util.concurrent.ConcurrentHashMap

import org.lorvavex.app.data.Api
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.UserLink
import org.lorvavex.app.data.miniAppByLink

/**
 * Mini App cards for user links, cached for ten minutes per link.
 * Failed lookups are not cached.
 */
object MiniAppLinkCards {
    private val cache = ConcurrentHashMap<String, Pair<Long, MiniAppCard>>()
    private const val TTL_MS = 10 * 60_000L

    suspend fun load(api: Api, link: UserLink): MiniAppCard? {
        val key = link.username.lowercase() + "/" + (link.appShort ?: "")
        val now = System.currentTimeMillis()
        // A stale entry is left in place and only overwritten by the next successful load.
        cache[key]?.let { (at, card) -> if (now - at < TTL_MS) return card }
        val card = runCatching { api.miniAppByLink(link.username, link.appShort) }.getOrNull()
        if (card != null) cache[key] = System.currentTimeMillis() to card
        return card
    }

    fun clear() = cache.clear()
}
