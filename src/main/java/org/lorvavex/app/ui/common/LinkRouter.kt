package org.lorvavex.app.ui.common

import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.PostLinks
import org.lorvavex.app.data.PublicNameLinks
import org.lorvavex.app.data.StickerLinks
import org.lorvavex.app.data.UserLinks

/**
 * Resolves a raw **link string** to the right in-app surface.
 *
 * Resolution order: sticker link → channel post → public name → [fallback].
 * The channel-post and public-name lookups only run while
 * [org.lorvavex.app.data.ChannelsFeature] is on.
 */
object LinkRouter {
    fun open(url: String, fallback: (String) -> Unit) {
        StickerLinks.slug(url)?.let { StickerLinks.open(it); return }
        // A URL matching several parsers goes to the first match. Sticker links resolve even with
        // the flag off, and the flag is read on every call.
        if (ChannelsFeature.names1.value) PostLinks.parse(url)?.let { PostLinks.open(it); return }
        if (ChannelsFeature.names1.value) UserLinks.publicName(url)?.let { PublicNameLinks.open(it); return }
        fallback(url)
    }
}
