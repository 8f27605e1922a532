package org.lorvavex.app.data

import java.net.URI
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Parses sticker-pack links and holds the slug of the pack waiting to be opened.
 *
 * ```
 * https://<host>/s/<slug>
 * vortex://stickers/<slug>
 * ```
 */
object StickerLinks {
    private val SLUG = Regex("^[A-Za-z0-9_-]{1,80}$")

    /** Key under which the pending slug is kept in saved state. */
    const val STATE_KEY = "stickers.pending"

    fun slug(raw: String?): String? {
        val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A link without a scheme is read as https, so "host/s/abc" parses. Malformed input gives
        // null instead of throwing.
        val uri = runCatching { URI(if ("://" in value) value else "https://$value") }
            .getOrNull() ?: return null
        // The raw path keeps percent-escapes, and the slug pattern has no '%', so encoded slugs
        // are rejected.
        val segments = (uri.rawPath ?: "").split('/').filter { it.isNotEmpty() }
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "vortex" -> {
                if (uri.host?.lowercase(Locale.ROOT) != "stickers") return null
                segments.singleOrNull()?.takeIf { SLUG.matches(it) }
            }
            "https", "http" -> {
                val host = uri.host?.lowercase(Locale.ROOT) ?: return null
                if (host.removePrefix("www.") != "stickerhost.example") return null
                if (segments.size == 2 && segments[0] == "s") {
                    segments[1].takeIf { SLUG.matches(it) }
                } else null
            }
            else -> null
        }
    }

    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    fun open(slug: String) {
        _pending.value = slug
    }

    /** Clears the pending slug only if it is still [slug]. */
    fun consume(slug: String) {
        // Compare-and-set keeps a newer slug passed to open() from being cleared by a late consume
        // of the old one.
        _pending.compareAndSet(slug, null)
    }

    fun drop() {
        _pending.value = null
    }

    /** The slug to write into saved instance state — null when nothing is pending. */
    fun stateToSave(): String? = _pending.value

    /**
     * The slug to open on creation: the saved one (if valid) when [restoring],
     * otherwise the one parsed from [launchLink].
     */
    fun onCreate(restoring: Boolean, saved: String?, launchLink: String?): String? =
        if (restoring) saved?.takeIf { SLUG.matches(it) } else slug(launchLink)

    /** Puts a valid saved slug back as pending, unless one is already pending. */
    fun restore(saved: String?) {
        // Compare-and-set from null keeps a slug already opened before restoring.
        saved?.takeIf { SLUG.matches(it) }
            ?.let { _pending.compareAndSet(null, it) }
    }
}
