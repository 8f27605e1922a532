/*
 * Validates public handles by checking them against length and character rules and a reserved-name
 * set. problem() runs its checks in a fixed order and returns the code of the first failed check,
 * or null when the name passes. reserved() uses the remote list from ChannelsFeature when it is
 * non-empty and otherwise falls back to the two built-in lists. linkName() accepts a link segment
 * only when problem() finds nothing wrong with it.
 */
package org.lorvavex.app.data

object PublicNameRules {
    const val MIN = 5
    const val MAX = 32
    val PATTERN = Regex("^[A-Za-z][A-Za-z0-9_]{3,30}[A-Za-z0-9]$")

    /** Только путь сайта/API/приложения — не выдавать как @username. Корни вида /about, /pay уже в [SERVICE_NAMES]. */
    val SITE_PATHS = listOf(
        "app",
        "apps",
        "api",
        "assets",
        "android",
        "install",
        "appeal",
        "bot",
        "bots",
        "bot_api",
        "botapi",
        "deck",
        "sdk",
        "uploads",
        "privacy",
        "terms",
        "support",
        "features",
        "theme",
        "bg",
        "qr",
        "j",
        "s",
        "mini_app_media",
        "miniapp",
        "miniapps",
        "well_known",
        "robots",
        "sitemap",
        "favicon",
        "index",
        "static",
        "public",
    )

    /**
     * Combined with SITE_PATHS to form the fallback reserved set.
     */
    val SERVICE_NAMES = listOf(
        "about",
        "account",
        "accounts",
        "admin",
        "admins",
        "administrator",
        "blog",
        "help",
        "legal",
        "status",
        "security",
        "login",
        "logout",
        "signin",
        "signup",
        "register",
        "download",
        "downloads",
        "settings",
        "invite",
        "invites",
        "join",
        "channel",
        "channels",
        "group",
        "groups",
        "user",
        "users",
        "people",
        "search",
        "explore",
        "live",
        "stream",
        "streams",
        "call",
        "calls",
        "story",
        "stories",
        "pay",
        "payment",
        "payments",
        "wallet",
        "premium",
        "stars",
        "gift",
        "gifts",
        "boost",
        "boosts",
        "ios",
        "iphone",
        "ipad",
        "mac",
        "macos",
        "web",
        "webapp",
        "www",
        "mail",
        "email",
        "contact",
        "contacts",
        "press",
        "docs",
        "developer",
        "developers",
        "dev",
        "media",
        "share",
        "link",
        "links",
        "feed",
        "home",
        "report",
        "reports",
        "abuse",
        "dmca",
        "copyright",
        "moderation",
        "moderator",
        "moderators",
        "official",
        "team",
        "staff",
        "system",
        "root",
        "null",
        "undefined",
        "notifications",
        "falcon",
        "lorvavex",
        "falcon_black",
        "vortex",
    )

    /**
     * The entries are lowercase, so they match the lowercased input that isReserved checks.
     */
    val FALLBACK_RESERVED = (SITE_PATHS + SERVICE_NAMES).toSet()

    /**
     * A non-empty remote set replaces the fallback entirely instead of being merged with it.
     */
    fun reserved(): Set<String> {
        val remote = ChannelsFeature.reserved.value
        if (remote.isNotEmpty()) return remote
        return FALLBACK_RESERVED
    }

    /**
     * Only the input is lowercased, so "Admin" matches "admin".
     */
    fun isReserved(name: String): Boolean = name.lowercase() in reserved()

    /**
     * The first failing check decides the code: "ab_" gives name_too_short, "9abcd" gives
     * name_first_letter and "a__bcd" gives name_double_underscore.
     */
    fun problem(raw: String): String? {
        val name = raw
        if (!name.matches(Regex("^[A-Za-z0-9_]*$"))) return "name_invalid_chars"
        if (name.length < MIN) return "name_too_short"
        if (name.length > MAX) return "name_too_long"
        if (!name.first().isAsciiLetter()) return "name_first_letter"
        if (name.endsWith("_")) return "name_bad_end"
        if (name.contains("__")) return "name_double_underscore"
        // "MyBot" has five characters and fits PATTERN, yet it is rejected here as
        // name_bot_suffix.
        if (name.lowercase().endsWith("bot")) return "name_bot_suffix"
        if (name.lowercase().startsWith("deleted_")) return "name_reserved"
        // PATTERN's lengths of 1 + 3..30 + 1 give a range of 5..32, the same as MIN and MAX.
        if (!name.matches(PATTERN)) return "name_invalid_chars"
        if (isReserved(name)) return "name_reserved"
        return null
    }

    /** Имя только если сегмент ссылки уже является допустимым handle. */
    fun linkName(segment: String?): String? {
        // Surrounding whitespace is trimmed, and null or blank segments give null.
        val s = segment?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (problem(s) != null) return null
        return s
    }

    private fun Char.isAsciiLetter() =
        this in 'a'..'z' || this in 'A'..'Z'
}
