/*
 * Validates the fields of a bot app draft and builds the JSON bodies for creating or patching that
 * app. Inputs are first normalized by trimming, collapsing whitespace or lower-casing, then
 * checked against regexes, reserved words, brand substrings and a host policy, and failures come
 * back as error-key strings rather than exceptions. URLs and allow-list entries both pass through
 * asciiHost and hostForbidden, and hosts() builds the allow-list on top of parseHost. check runs
 * the field checks in a fixed order and returns the first failure, skipping fields that equal the
 * stored app in edit mode. createBody and patchBody reuse the same normalizers, and patchBody
 * emits only the fields that changed.
 */
package org.lorvavex.app.data

import java.net.IDN
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Validation rules and request bodies for a bot's app: naming, URLs and the host allow-list.
 */
object BotAppRules {
    /**
     * stand is true only for an http URL whose authority is in STAND_HOSTS; then host drops the
     * port and hostPort keeps it, while for https both hold the same port-less A-label host.
     */
    data class ParsedUrl(val scheme: String, val host: String, val hostPort: String, val stand: Boolean)

    /**
     * splitHosts keeps up to 21 entries, which is just enough for hosts() to tell "more than 20"
     * apart from exactly 20.
     */
    private const val HOSTS_INPUT_MAX = 20

    val MODES = listOf("compact", "expanded", "fullscreen")
    val AGES = listOf("4+", "9+", "12+", "17+")

    /**
     * A lower-case letter followed by 2 to 29 letters, digits or underscores, so 3 to 30
     * characters in all.
     */
    private val SHORT = Regex("^[a-z][a-z0-9_]{2,29}$")
    private val RESERVED_SHORT = setOf(
        "app", "apps", "start", "startapp", "bot", "bots", "falcon", "lorvavex", "botnest",
        "pay", "wallet", "bank", "support", "official", "admin", "settings", "login", "qr", "help",
    )
    /**
     * Matched as substrings, not whole words: a short name or host merely containing one is
     * refused.
     */
    private val BRANDS = listOf("falcon", "botnest", "callcheck")
    /**
     * Compared with the port included and only when allowStand is set, so "localhost" alone or
     * "localhost:3007" does not match.
     */
    private val STAND_HOSTS = setOf("localhost:3005", "localhost:3006", "127.0.0.1:3005", "127.0.0.1:3006")
    private val LOCAL_ZONES = listOf(
        ".localhost", ".local", ".internal", ".test", ".example", ".invalid", ".home.arpa", ".onion",
    )
    /**
     * Group 1 is the scheme, group 2 the authority up to the first '/', '?' or '#', and group 3
     * the rest, which is not checked further.
     */
    private val URL_SHAPE = Regex("""^([A-Za-z][A-Za-z0-9+.-]*)://([^/?#]*)(.*)$""", RegexOption.DOT_MATCHES_ALL)

    /** Length in Unicode code points. */
    private fun length(s: String): Int = s.codePointCount(0, s.length)

    // ---- name -------------------------------------------------------------

    fun normalizeName(s: String): String = s.trim().replace(Regex("\\s+"), " ")

    fun nameError(raw: String, max: Int = 64): String? {
        val name = normalizeName(raw)
        // Runs on the normalized text, so input made only of spaces or punctuation, such as "- -",
        // counts as empty.
        if (name.none { it.isLetterOrDigit() }) return "app_name_empty"
        // Counted in code points, so an emoji that takes two UTF-16 chars uses one unit of max.
        if (length(name) > max) return "app_name_too_long"
        return null
    }

    // ---- short name -------------------------------------------------------

    fun normalizeShort(s: String): String = s.trim().lowercase()

    fun shortError(raw: String): String? {
        val s = normalizeShort(raw)
        // Checked after normalizing, so " MyApp " is tested as "myapp".
        if (!SHORT.matches(s)) return "short_name_invalid"
        if (s in RESERVED_SHORT) return "short_name_reserved"
        // For example "falcon_tools" passes the regex and the reserved set but is refused here.
        if (BRANDS.any { it in s }) return "short_name_reserved"
        return null
    }

    // ---- description ------------------------------------------------------

    fun descriptionError(raw: String, max: Int = 512): String? =
        if (length(raw.trim()) > max) "description_too_long" else null

    // ---- IDN host helpers -------------------------------------------------

    /** Host as a lower-case ASCII (A-label) form; null when it cannot be represented. */
    private fun asciiHost(raw: String): String? {
        // Percent-escapes, backslashes and whitespace are refused before IDN sees them;
        // IDN.toASCII throws on malformed labels, and runCatching turns that into null.
        if (raw.isEmpty() || raw.any { it.isWhitespace() || it == '\\' || it == '%' }) return null
        return runCatching { IDN.toASCII(raw, IDN.ALLOW_UNASSIGNED).lowercase() }
            .getOrNull()?.takeIf { it.isNotEmpty() }
    }

    // ---- host policy ------------------------------------------------------

    /** True when the host may not be used: malformed, an IP literal, a local zone, or one of our brands/domains. */
    fun hostForbidden(host: String): Boolean {
        val h = host.lowercase()
        // Refuses bracketed IPv6, a trailing root dot and anything over the 253-character DNS name
        // limit.
        if (h.isEmpty() || h.startsWith("[") || h.endsWith(".") || h.length > 253) return true
        if (Regex("^[0-9.]+$").matches(h) || ':' in h) return true

        val labels = h.split('.')
        // Needs at least two labels, and "a..com" yields an empty label.
        if (labels.size < 2 || labels.any { it.isEmpty() }) return true
        val tld = labels.last()
        // The TLD must be 2 to 63 letters or a punycode "xn--" label.
        if (!Regex("^[a-z]{2,63}$").matches(tld) && !Regex("^xn--[a-z0-9-]{2,59}$").matches(tld)) return true
        if (h == "localhost") return true
        if (LOCAL_ZONES.any { h.endsWith(it) }) return true
        if (h == "brand-home.example" || h.endsWith(".brand-home.example")) return true

        // Brands are also searched in the Unicode form of punycode labels; if decoding fails, only
        // the ASCII form is checked.
        val unicode = runCatching { IDN.toUnicode(h, IDN.ALLOW_UNASSIGNED).lowercase() }.getOrDefault(h)
        return BRANDS.any { it in h || it in unicode }
    }

    /** Parse + validate an app URL. Returns `(parsed, errorKey)` — exactly one side is set. */
    fun parseUrl(raw: String, allowStand: Boolean, max: Int = 512): Pair<ParsedUrl?, String?> {
        val candidate = raw.trim()
        // max is compared with the UTF-16 length here, not with code points.
        if (candidate.isEmpty() || candidate.length > max || candidate.any { it.isISOControl() }) {
            return null to "url_invalid"
        }
        val m = URL_SHAPE.matchEntire(candidate) ?: return null to "url_invalid"
        val scheme = m.groupValues[1].lowercase()
        val authority = m.groupValues[2]
        // '@' would introduce userinfo, which is refused outright.
        if (authority.isEmpty() || '@' in authority || authority.any { it.isWhitespace() || it == '\\' }) {
            return null to "url_invalid"
        }
        if (scheme == "http" && allowStand) {
            val dev = authority.lowercase()
            if (dev in STAND_HOSTS) return ParsedUrl(scheme, dev.substringBefore(':'), dev, true) to null
        }
        if (scheme != "https") return null to "url_invalid"
        if (authority.startsWith("[")) return null to "url_forbidden" // IPv6 literal
        // Splits at the last colon; any colon left in rawHost is later refused by hostForbidden.
        val idx = authority.lastIndexOf(':')
        val rawHost = if (idx >= 0) authority.substring(0, idx) else authority
        val port = if (idx >= 0) authority.substring(idx + 1) else ""
        // Only 443 is allowed, with leading zeros tolerated: ":0443" passes and ":8443" fails. A
        // bare trailing ':' leaves the port empty, which passes.
        if (port.isNotEmpty() && port.trimStart('0') != "443") return null to "url_invalid"
        val host = asciiHost(rawHost) ?: return null to "url_invalid"
        if (hostForbidden(host)) return null to "url_forbidden"
        // The port is dropped, so hostPort equals host for https URLs.
        return ParsedUrl(scheme, host, host, false) to null
    }

    fun urlError(raw: String, allowStand: Boolean, max: Int = 512): String? =
        parseUrl(raw, allowStand, max).second

    // ---- hosts allow-list -------------------------------------------------

    fun splitHosts(raw: String): List<String> {
        val trimmed = raw.trim()
        // A lone "-" means an empty allow-list.
        if (trimmed.isEmpty() || trimmed == "-") return emptyList()
        // Entries may be separated by any mix of whitespace and commas.
        return trimmed.split(Regex("[\\s,]+")).filter { it.isNotEmpty() }.take(HOSTS_INPUT_MAX + 1)
    }

    fun parseHost(raw: String, allowStand: Boolean): String? {
        val h = raw.trim().lowercase().removePrefix("https://").removeSuffix("/")
        if (allowStand && h in STAND_HOSTS) return h
        // After the prefix is stripped, any path, port, query, userinfo or wildcard character
        // rejects the entry.
        if (h.isEmpty() || h.any { it in "/:@?#*\\" || it.isWhitespace() }) return null
        val ascii = asciiHost(h) ?: return null
        if (hostForbidden(ascii)) return null
        return ascii
    }

    /**
     * Resolve the allow-list: main host dropped, deduplicated, capped. Returns
     * `(hosts, error)`; on bad input the list is empty and the error is set.
     */
    fun hosts(raw: String, mainHost: String?, allowStand: Boolean, max: Int = 5): Pair<List<String>, BotAppFieldError?> {
        val entries = splitHosts(raw)
        // The raw count is checked before any parsing, so 21 or more entries fail even if they are
        // duplicates.
        if (entries.size > HOSTS_INPUT_MAX) {
            return emptyList<String>() to BotAppFieldError("allowedHosts", "too_many_hosts", null, max)
        }
        val out = mutableListOf<String>()
        for (entry in entries) {
            val host = parseHost(entry, allowStand)
                ?: return emptyList<String>() to BotAppFieldError("allowedHosts", "hosts_invalid", entry.take(255))
            // The main host and duplicates are dropped before the cap, so six entries, one of
            // which is the main host, still fit a max of 5.
            if (host != mainHost && host !in out) out.add(host)
        }
        if (out.size > max) {
            return emptyList<String>() to BotAppFieldError("allowedHosts", "too_many_hosts", null, max)
        }
        return out to null
    }

    // ---- whole-draft check ------------------------------------------------

    /**
     * Validate the whole draft. Returns the first failing field + key, or null
     * when the draft is sendable. `previous` relaxes fields in edit mode
     * (short name, unchanged URLs and hosts).
     */
    fun check(
        draft: BotAppDraft,
        previous: OwnerApp?,
        allowStand: Boolean,
        limits: OwnerAppLimits = OwnerAppLimits(),
    ): BotAppFieldError? {
        // The order of these checks decides which field the user sees flagged first.
        nameError(draft.name, limits.appNameMax)?.let { return BotAppFieldError("name", it) }
        // The short name is validated only when creating, since previous is null only then.
        if (previous == null) shortError(draft.shortName)?.let { return BotAppFieldError("shortName", it) }
        descriptionError(draft.description, limits.appDescriptionMax)?.let { return BotAppFieldError("description", it) }

        // An unchanged URL is accepted as stored, even if the current rules would now refuse it.
        val urlRelaxed = previous != null && draft.appUrl.trim() == previous.appUrl
        val (_, appUrlError) = if (urlRelaxed) null to null else parseUrl(draft.appUrl, allowStand, limits.urlMax)
        appUrlError?.let { return BotAppFieldError("appUrl", it) }

        val privacy = draft.privacyPolicyUrl.trim()
        // A null stored privacy URL counts as "", so an empty draft on such an app skips the
        // required check.
        val privacyRelaxed = previous != null && privacy == (previous.privacyPolicyUrl ?: "")
        if (!privacyRelaxed) {
            if (privacy.isEmpty()) return BotAppFieldError("privacyPolicyUrl", "privacy_url_required")
            if (parseUrl(privacy, allowStand, limits.urlMax).second != null) {
                return BotAppFieldError("privacyPolicyUrl", "privacy_url_invalid")
            }
        }

        // The allow-list is re-validated only when it differs from the stored one.
        val hostsTouched = previous == null || !hostsKept(draft, previous)
        if (hostsTouched) {
            val mainHost = mainHost(draft, previous, allowStand)
            val hostsError = hosts(draft.hosts, mainHost, allowStand, limits.hostsMax).second
            if (hostsError != null) return hostsError
        }
        if (draft.launchMode !in MODES) return BotAppFieldError("launchMode", "launch_mode_invalid")
        if (draft.ageRating !in AGES) return BotAppFieldError("ageRating", "age_rating_invalid")
        return null
    }

    /** Whether the draft keeps the previous allow-list untouched. */
    private fun hostsKept(draft: BotAppDraft, previous: OwnerApp): Boolean {
        // Order-sensitive: reordering the same hosts counts as a change.
        val kept = splitHosts(draft.hosts).map { it.lowercase() }
        return kept == previous.allowedHosts
    }

    private fun mainHost(draft: BotAppDraft, previous: OwnerApp?, allowStand: Boolean): String? {
        val appUrl = draft.appUrl.trim()
        if (previous != null && appUrl == previous.appUrl) {
            // A stored URL is parsed with stands allowed, so a saved stand URL still yields its
            // host:port as the main host.
            return parseUrl(previous.appUrl, true).first?.hostPort
        }
        return parseUrl(appUrl, allowStand).first?.hostPort
    }

    // ---- payloads ---------------------------------------------------------

    fun createBody(draft: BotAppDraft, allowStand: Boolean): JsonObject = buildJsonObject {
        put("name", normalizeName(draft.name))
        put("shortName", normalizeShort(draft.shortName))
        put("appUrl", draft.appUrl.trim())
        put("privacyPolicyUrl", draft.privacyPolicyUrl.trim())
        draft.description.trim().takeIf { it.isNotEmpty() }?.let { put("description", it) }
        // Uses the default max of 5, not the limits in check; on error the list is empty and the
        // field is left out.
        val hosts = hosts(draft.hosts, mainHost(draft, null, allowStand), allowStand).first
        if (hosts.isNotEmpty()) putJsonArray("allowedHosts") { hosts.forEach { add(it) } }
        put("launchMode", draft.launchMode)
        put("ageRating", draft.ageRating)
    }

    fun patchBody(draft: BotAppDraft, app: OwnerApp, allowStand: Boolean): JsonObject = buildJsonObject {
        val name = normalizeName(draft.name)
        if (name != app.name) put("name", name)
        val description = draft.description.trim()
        // An emptied description is sent as "".
        if (description != app.description) put("description", description)
        val appUrl = draft.appUrl.trim()
        if (appUrl != app.appUrl) put("appUrl", appUrl)
        val privacy = draft.privacyPolicyUrl.trim()
        if (privacy != (app.privacyPolicyUrl ?: "")) put("privacyPolicyUrl", privacy)
        if (!hostsKept(draft, app)) {
            val (hosts, hostsError) = hosts(draft.hosts, mainHost(draft, app, allowStand), allowStand)
            // On error, the raw split entries are sent as typed instead of the parsed list.
            if (hostsError != null) putJsonArray("allowedHosts") { splitHosts(draft.hosts).forEach { add(it) } }
            else if (hosts != app.allowedHosts) putJsonArray("allowedHosts") { hosts.forEach { add(it) } }
        }
        if (draft.launchMode != app.launchMode) put("launchMode", draft.launchMode)
        if (draft.ageRating != app.ageRating) put("ageRating", draft.ageRating)
    }

    // ---- misc -------------------------------------------------------------

    /** Menu-button text — the trimmed app name, capped at `limit` code points. */
    fun menuTextFrom(name: String, limit: Int): String {
        val text = name.trim()
        if (text.codePointCount(0, text.length) <= limit) return text
        // offsetByCodePoints keeps surrogate pairs whole: "ab😀c" with limit 3 gives "ab😀".
        return text.substring(0, text.offsetByCodePoints(0, limit))
    }

    /** Move the element at `index` by `delta`, returning the reordered list. */
    fun move(ids: List<String>, index: Int, delta: Int): List<String> {
        val to = index + delta
        // An out-of-range index or target, or a zero delta, returns the same list unchanged.
        if (index !in ids.indices || to !in ids.indices || to == index) return ids
        val out = ids.toMutableList()
        // For example ["a","b","c"] with index 0 and delta 2: removing "a" leaves ["b","c"], and
        // inserting at 2 gives ["b","c","a"].
        out.add(to, out.removeAt(index))
        return out
    }
}
