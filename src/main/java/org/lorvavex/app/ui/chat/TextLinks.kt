package org.lorvavex.app.ui.chat

/**
 * Finds the links in a message.
 *
 * Two kinds are recognised:
 *  - addresses with an http or https scheme, kept as written with the scheme lowercased;
 *  - bare domains, either starting with `www.` or ending in one of [ZONES], which are opened over https.
 */
object TextLinks {

    /** A recognised link: where it sits in the original string, and the address to open it at. */
    data class Found(val start: Int, val end: Int, val url: String)

    fun first(text: String): String? = find(text).firstOrNull()?.url

    fun contains(text: String): Boolean = find(text).isNotEmpty()

    fun find(text: String): List<Found> {
        // The common case — an ordinary reply with no links in it — should cost nothing.
        if (!mayContainLink(text)) return emptyList()
        val out = ArrayList<Found>()
        var from = 0
        while (from < text.length) {
            val at = SCHEME.find(text, from)
            val bare = BARE.find(text, from)
            // When both expressions match, the earlier start wins, and a tie goes to the stated
            // scheme.
            val hit = when {
                at == null -> bare
                bare == null -> at
                else -> if (at.range.first <= bare.range.first) at else bare
            } ?: break

            // The identity check tells which expression produced the hit.
            val found = if (hit === at) withScheme(text, hit) else bareAddress(text, hit)
            if (found != null) {
                out += found
                // Skip the whole link, or a domain inside it is found a second time as a bare domain.
                from = found.end
            } else {
                // A rejected hit moves the search one character past its start, so the loop always
                // advances.
                from = hit.range.first + 1
            }
        }
        return out
    }

    /** Cheap screen before running both expressions over a message. */
    fun mayContainLink(text: String): Boolean {
        if ("://" in text || text.contains("www.", ignoreCase = true)) return true
        // The loop runs from 1 to length - 2 so both neighbours exist; text under three characters
        // never passes here. "a.b" passes.
        for (i in 1 until text.length - 1) {
            if (text[i] == '.' && text[i - 1].isLetterOrDigit() && text[i + 1].isLetter()) return true
        }
        return false
    }

    /** A stated scheme is enough; only the scheme itself is lowercased. */
    private fun withScheme(text: String, m: MatchResult): Found? {
        val end = trimTail(text, m.range.first, m.range.last + 1)
        val raw = text.substring(m.range.first, end)
        val colon = raw.indexOf("://")
        // A scheme with nothing after it is not a link.
        if (raw.length <= colon + 3) return null
        return Found(m.range.first, end, raw.substring(0, colon).lowercase() + raw.substring(colon))
    }

    /** A domain with nothing said about protocol — held to the shape of one. */
    private fun bareAddress(text: String, m: MatchResult): Found? {
        // Group 1 is the host alone, without port or path.
        val match = m.groups[1] ?: return null
        var start = m.range.first
        val parts = match.value.split('.')
        val tld = parts.last().lowercase()

        // A tld has no digits, so "1.5" and version strings have nothing here. A dash opens or
        // closes a hostname label, never a tld.
        if (tld.any { it.isDigit() }) return null
        if (tld.startsWith('-') || tld.endsWith('-')) return null

        if (parts.first().equals("www", ignoreCase = true)) {
            if (parts.size < 2) return null
            if (!tld.all { it.isLetter() }) return null
        } else {
            if (tld !in ZONES) return null
            // Leading labels written in a different script than the zone are left out of the link;
            // any such label after them rejects the match.
            val ascii = tld.all { it.code < 128 }
            var u = 0
            // u stops at size - 2, so the zone and the label before it always stay. In
            // "пример.site.com", u = 1 and the link starts at "site".
            while (u < parts.size - 2 && parts[u].all { it.code < 128 } != ascii) u++
            if (parts.drop(u).any { l -> l.all { it.code < 128 } != ascii }) return null
            // The + 1 covers each skipped label's dot.
            for (i in 0 until u) start += parts[i].length + 1
        }

        val end = trimTail(text, start, m.range.last + 1)
        if (end <= start) return null
        return Found(start, end, "https://" + text.substring(start, end))
    }

    /**
     * A link ends where it stops being a link: trailing punctuation and quotes are dropped, and a
     * closing bracket stays only while the link opens at least as many as it closes.
     */
    private fun trimTail(text: String, start: Int, endExclusiveIn: Int): Int {
        var end = endExclusiveIn
        while (end > start) {
            val last = text[end - 1]
            val shed = when (last) {
                '.', ',', ';', ':', '!', '?', '"', '\'', '\u2026', '\u00BB', '\u201C', '\u201D' -> true
                ')' -> text.substring(start, end).count { it == '(' } <
                    text.substring(start, end).count { it == ')' }
                ']' -> text.substring(start, end).count { it == '[' } <
                    text.substring(start, end).count { it == ']' }
                else -> false
            }
            if (!shed) break
            end--
        }
        return end
    }

    /**
     * Link characters: anything but whitespace, angle brackets and the quotation marks listed.
     */
    private const val TAIL = """[^\s<>"\u00AB\u00BB\u201C\u201D]"""

    /**
     * The lookbehind keeps a scheme glued to a preceding word from matching; (?i) accepts any
     * case.
     */
    private val SCHEME = Regex("""(?i)(?<![\p{L}\p{N}])https?://$TAIL+""")

    /** The zones a bare address without `www.` is allowed to end in. */
    internal val ZONES = (
        "ae ai ar at au be bg bid biz bo br bs ca cc ch cl club cm cn co com cx cz de dk edu ee es eu fi fm fr gdn " +
        "gl google gov gr hk hn hr hu id ie il in info io ir is it jo jp kr la lc li link lk loan lt lu lv ly ma me " +
        "ms mx my net nl no nz online org ph pk pl pn pt pw ro rs ru sa se sg si site sk so social st tech th tm tn " +
        "to tr tt tv tw ua uk us uy va vip vn wang win xin xyz " +
        "\u0440\u0443\u0441 \u0440\u0444 \u0443\u043a\u0440 " +
        "\u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629 \u0627\u0645\u0627\u0631\u0627\u062a \u0645\u0635\u0631 " +
        "\u0645\u0644\u064a\u0633\u064a\u0627 " +
        "\u092d\u093e\u0930\u0924 \u0a2d\u0a3e\u0a30\u0a24 \u0aad\u0abe\u0ab0\u0aa4 \u0e44\u0e17\u0e22 \ud55c\uad6d"
        ).split(' ').toSet()

    /**
     * The lookbehind skips hosts that follow @, a dot, a slash, a colon or a backslash, such as
     * mail domains or path pieces. Labels are 1–63 characters and cannot start or end with a dash
     * or underscore.
     */
    private val BARE =
        Regex("""(?<![\p{L}\p{N}_@./:\\])((?:[\p{L}\p{N}](?:[\p{L}\p{N}_-]{0,61}[\p{L}\p{N}])?\.)+[\p{L}\p{N}-]{2,63})(?::\d{1,5})?(?:[/?#][^\s<>"\u00AB\u00BB\u201C\u201D]*)?""")
}

/** The first link in [text], or null. */
internal fun firstLink(text: String): String? = TextLinks.first(text)
