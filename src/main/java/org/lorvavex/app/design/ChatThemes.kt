package org.lorvavex.app.design

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** How many custom themes a member can slot. */
const val CUSTOM_THEMES_LIMIT = 12

private const val SITE = "linkhost.example"
private val THEME_LINK = Regex(
    "^(?:vortex://theme/|(?:https?://)?(?:www\\.)?linkhost\\.example/theme/)([A-Za-z0-9_=-]+)/?(?:[?#].*)?$"
)
private val BG_LINK = Regex("^(?:vortex://bg/|(?:https?://)?(?:www\\.)?linkhost\\.example/bg/)([^/?#]+)")

/** A six-digit hex colour. */
fun isHex(value: String): Boolean =
    value.length == 6 && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

/** Reads a `RRGGBB` colour into a [Color], or `null` when it is not valid hex. */
fun colorOf(hex: String): Color? {
    if (!isHex(hex)) return null
    // Six hex digits fill only the RGB bits, so the alpha byte is forced opaque: "FF8800" becomes
    // 0xFFFF8800.
    return Color(hex.toLong(16) or 0xFF000000L)
}

/**
 * Scales a 0..1 channel to 0..255, so 0.5f gives 127.5 and rounds to 128; out-of-range values are
 * clamped first.
 */
private fun Float.channelByte(): Int = (coerceIn(0f, 1f) * 255f).roundToInt()

/** A colour as `RRGGBB` hex. */
fun hexOf(color: Color): String =
    "%02X%02X%02X".format(color.red.channelByte(), color.green.channelByte(), color.blue.channelByte())

/**
 * Adds a theme to the set, returning the new set and the theme as it was slotted (a fresh id
 * is minted on collision):
 *
 * - An invalid theme is refused (`null`).
 * - A theme identical to one already saved is returned as it is rather than duplicated.
 * - A new theme is refused once [CUSTOM_THEMES_LIMIT] is reached.
 * - A theme reusing an existing id with other content is added under a fresh id.
 */
fun List<CustomTheme>.adding(
    incoming: CustomTheme,
    freshId: () -> String = CustomTheme.Companion::newId,
): Pair<List<CustomTheme>, CustomTheme?> {
    if (!incoming.isValid) return this to null
    val byId = firstOrNull { it.id == incoming.id }
    val theme = when {
        // An identical re-import is answered before the limit check, so it still succeeds when the
        // set is full.
        byId != null && byId == incoming -> return this to byId
        size >= CUSTOM_THEMES_LIMIT -> return this to null
        else -> {
            // A fresh id can still collide with a hand-crafted one, so retag until it is free.
            var candidate = incoming
            // The loop runs only on an id clash and ends only when freshId returns an id no saved
            // theme uses.
            while (any { it.id == candidate.id }) candidate = candidate.copy(id = freshId())
            candidate
        }
    }
    return (this + theme) to theme
}

/**
 * Saves a theme under "edit in place": an existing id is replaced where it sits, regardless of
 * whether the content changed. A brand-new theme goes through [adding] and so needs room under
 * [CUSTOM_THEMES_LIMIT].
 */
fun List<CustomTheme>.saving(theme: CustomTheme): Pair<List<CustomTheme>, CustomTheme?> {
    if (!theme.isValid) return this to null
    val at = indexOfFirst { it.id == theme.id }
    if (at < 0) return adding(theme)
    val next = toMutableList()
    // Replacing in place keeps the order and the count, which is why no limit check is needed
    // here.
    next[at] = theme
    return next to theme
}

/** Reads a theme out of a shared theme link, or `null` when it is not one of ours. */
fun themeFromLink(link: String?): CustomTheme? {
    // Null or blank input matches nothing; a trailing slash, query or fragment after the token is
    // ignored.
    val path = THEME_LINK.find(link?.trim().orEmpty())?.groupValues?.get(1) ?: return null
    return CustomTheme.fromEncoded(path)
}

/** Reads a background out of a shared background link, or `null` when it is not one of ours. */
fun backgroundFromLink(link: String?): CustomBackground? {
    val token = BG_LINK.find(link?.trim().orEmpty())?.groupValues?.get(1) ?: return null
    // Both the custom scheme and the web form are rebuilt into the same "/bg/token" path before
    // parsing.
    return CustomBackground.fromLink("/bg/$token")
}
