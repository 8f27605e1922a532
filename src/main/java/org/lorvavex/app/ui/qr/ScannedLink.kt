package org.lorvavex.app.ui.qr

import android.net.Uri
import org.lorvavex.app.data.PublicNameRules
import org.lorvavex.app.data.StickerLinks

/**
 * What a camera holds when it reads a code.
 *
 * Payloads that are not recognised links come out of [from] as null.
 */
sealed interface ScannedLink {
    /** A QR sign-in request, by id. */
    data class QrLogin(val id: String) : ScannedLink

    /** An invite, by code. */
    data class Invite(val code: String) : ScannedLink

    /** A public channel, by name. */
    data class Channel(val name: String) : ScannedLink

    /** A user, by username. */
    data class Person(val username: String) : ScannedLink

    /** A sticker set, by slug. */
    data class StickerSet(val slug: String) : ScannedLink

    companion object {
        /**
         * Reads a scanned payload. Anything that is not a recognised link is null.
         */
        fun from(raw: String): ScannedLink? {
            // Trimmed first, so surrounding whitespace or a trailing newline still matches.
            val text = raw.trim()
            if (text.isEmpty()) return null

            // Sticker set links are recognised first.
            StickerLinks.slug(text)?.let { return StickerSet(it) }

            // A payload that fails to parse counts as unrecognised.
            val uri = runCatching { Uri.parse(text) }.getOrNull() ?: return null
            if (uri.scheme == "vortex") {
                val segment = uri.pathSegments.firstOrNull()?.takeIf { it.isNotBlank() }
                return when (uri.host) {
                    "user" -> segment?.let(::Person)
                    "join" -> segment?.let(::Invite)
                    "qr" -> segment?.let(::QrLogin)
                    else -> null
                }
            }
            // Links without a scheme are read as web links.
            val link = if (uri.scheme == null) Uri.parse("https://$text") else uri
            val host = link.host?.lowercase()?.removePrefix("www.") ?: return null
            if (host != "scanlink.example") return null
            val segments = link.pathSegments
            val first = segments.firstOrNull()?.takeIf { it.isNotBlank() } ?: return null
            return when {
                // A lone "@" gives null rather than an empty username.
                first.startsWith("@") -> first.removePrefix("@").takeIf { it.isNotBlank() }?.let(::Person)
                first == "bot" -> segments.getOrNull(1)?.takeIf { it.isNotBlank() }?.let(::Person)
                first == "j" -> segments.getOrNull(1)?.takeIf { it.isNotBlank() }?.let(::Invite)
                first == "qr" -> segments.getOrNull(1)?.takeIf { it.isNotBlank() }?.let(::QrLogin)
                // Only a lone segment can be a channel, and only when PublicNameRules.linkName
                // accepts it.
                segments.size == 1 -> PublicNameRules.linkName(first)?.let(ScannedLink::Channel)
                else -> null
            }
        }
    }
}
