package org.lorvavex.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide cache of link previews, fetching each URL once. `null` means "fetched but nothing
 * useful" — also cached, so a page with no usable metadata isn't refetched.
 */
object LinkPreviewStore {
    private val cache = HashMap<String, LinkPreview?>()
    private val inFlight = HashMap<String, Deferred<LinkPreview?>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _updates = MutableStateFlow(0)

    /** Bumps whenever a fetch completes, so callers can re-read [cached]. */
    val updates: StateFlow<Int> = _updates.asStateFlow()

    /**
     * Tells a cached null apart from a URL never fetched, which cached alone cannot.
     */
    @Synchronized fun checked(url: String): Boolean = cache.containsKey(url)

    @Synchronized fun cached(url: String): LinkPreview? = cache[url]

    /**
     * Returns the preview for [url] (null when there is none), fetching at most once per URL.
     */
    suspend fun preview(api: Api, url: String): LinkPreview? =
        preview(url) { api.linkPreview(it) }

    /** Same as the other overload, but fetching through the given [load]; failures cache as null. */
    internal suspend fun preview(url: String, load: suspend (String) -> LinkPreview?): LinkPreview? {
        val deferred =
            synchronized(this) {
                if (cache.containsKey(url)) return cache[url]
                // A second caller for the same URL awaits the existing fetch rather than starting
                // another.
                inFlight[url]
                    ?: scope.async {
                        // Exceptions from load, and previews that aren't useful, both become null
                        // and are cached as nothing.
                        val fetched = runCatching { load(url) }.getOrNull()?.takeIf(LinkPreview::isUseful)
                        synchronized(this@LinkPreviewStore) {
                            cache[url] = fetched
                            inFlight.remove(url)
                        }
                        // Bumped after the cache write, outside the lock, so observers re-reading
                        // cached see the result.
                        _updates.update { it + 1 }
                        fetched
                    }.also { inFlight[url] = it }
            }
        return deferred.await()
    }
}
