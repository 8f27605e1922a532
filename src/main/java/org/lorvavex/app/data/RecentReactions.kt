package org.lorvavex.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The reaction bar: up to 7 emoji, most-recent-first, kept per owner.
 *
 * The bar shows your own recent reactions first and fills the remaining
 * slots from a fixed list, so it always has [BAR] entries. Only strings
 * that look like a single emoji are stored or shown.
 *
 * Storage errors are swallowed: reads fall back to an empty list, writes are dropped.
 */
class RecentReactions(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** This profile's recency list, newest first, filtered and capped at [MAX]. */
    fun list(owner: String): List<String> {
        // A blank owner never reads or writes storage.
        if (owner.isBlank()) return emptyList()
        return try {
            decode(prefs.getString(key(owner), null))
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** Record a use. Moves [emoji] to the front, dropping its older copies. */
    fun push(owner: String, emoji: String) {
        if (owner.isBlank()) return
        // A failed read yields an empty list, so the stored history then restarts from this one
        // emoji.
        val updated = pushed(list(owner), emoji)
        try {
            prefs.edit().putString(key(owner), encode(updated)).apply()
        } catch (_: Throwable) {
        }
    }

    /** The bar: recent ∪ fill, newest first, [BAR] long. */
    fun bar(owner: String, count: Int = BAR): List<String> = barOf(list(owner), count)

    /** Forget a profile's bar. */
    fun forget(owner: String) {
        if (owner.isBlank()) return
        try {
            prefs.edit().remove(key(owner)).apply()
        } catch (_: Throwable) {
        }
    }

    companion object {
        const val MAX = 24
        /**
         * With recent ["🔥","🎉"], the bar is 🔥 🎉 👍 ❤️ 😂 😮 😢. The fill's own 🔥 is folded out, then
         * the list is cut at 7.
         */
        const val BAR = 7

        private const val PREFS = "reactions"
        private const val ZWJ = 0x200D

        fun key(owner: String) = "reactions.recent.$owner"

        // Newest first; older copies of the emoji are dropped and the list is capped at [max].
        fun pushed(list: List<String>, emoji: String, max: Int = MAX): List<String> {
            if (!looksLikeOneEmoji(emoji)) return list
            // Pushing "🔥" onto ["😂","🔥","👍"] gives ["🔥","😂","👍"]. A string that fails the emoji
            // check leaves the list unchanged.
            return (listOf(emoji) + list.filterNot { it == emoji }).take(max)
        }

        /**
         * What the bar shows: your own recency first, the fill after, duplicates
         * folded.
         */
        fun barOf(recent: List<String>, count: Int = BAR): List<String> =
            (recent.filter(::looksLikeOneEmoji) + FILL).distinct().take(count)

        fun decode(raw: String?): List<String> {
            // One emoji sequence never contains a newline, so it's the delimiter.
            return (raw ?: "").split('\n').filter { it.isNotEmpty() && looksLikeOneEmoji(it) }
                .take(MAX)
        }

        /**
         * Decode splits on this newline and filters again, so a round trip keeps only valid
         * entries, at most MAX.
         */
        fun encode(list: List<String>): String = list.joinToString("\n")

        /** The bar until you've filled your own. */
        val FILL = listOf("👍", "❤️", "😂", "🔥", "😮", "😢", "🙏")

        /**
         * Whether a string could be a reaction we send at all.
         *
         * Lexical, not classifying: it accepts keycaps, flags, subdivision flags
         * and ZWJ sequences of up to four pictographs, each optionally followed
         * by a variation selector or a skin tone.
         */
        fun looksLikeOneEmoji(s: String): Boolean {
            // The length is counted in UTF-16 units, and the cap limits the code point scan.
            if (s.isEmpty() || s.length > 32) return false
            val cps = s.codePoints().toArray()
            // Keycaps: [0-9#*] FE0F 20E3, with the FE0F itself optional.
            if (cps.size in 2..3 && cps.last() == 0x20E3) {
                val base = cps[0]
                if ((base in 0x30..0x39 || base == 0x23 || base == 0x2A) &&
                    (cps.size == 2 || cps[1] == 0xFE0F)
                ) return true
            }
            // Regional indicator pair.
            if (cps.size == 2 && cps.all { it in 0x1F1E6..0x1F1FF }) return true
            // Subdivision flag: 🏴 then tag chars then cancel tag.
            if (cps.size in 3..10 && cps[0] == 0x1F3F4 && cps.last() == 0xE007F &&
                cps.drop(1).dropLast(1).all { it in 0xE0020..0xE007E }
            ) return true
            // Pictographic base [VS16 | skin] (ZWJ (base [VS16 | skin]))*
            var i = 0
            var bases = 0
            while (i < cps.size) {
                // After the first base, each further pictograph must be preceded by a ZWJ, and the
                // index moves past that code point whether or not it matches.
                if (bases > 0 && cps[i++] != ZWJ) return false
                if (i >= cps.size || !isPictographic(cps[i++])) return false
                // A base takes at most one modifier, either VS16 or a skin tone, never both.
                if (i < cps.size && (cps[i] == 0xFE0F || cps[i] in 0x1F3FB..0x1F3FF)) i++
                if (++bases > 4) return false
            }
            return bases in 1..4
        }

        /**
         * Regional indicators and skin tones are left out, so neither can stand alone as a base.
         * They pass only as a flag pair or as a modifier.
         */
        private fun isPictographic(cp: Int): Boolean = when (cp) {
            in 0x1F000..0x1FAFF -> cp !in 0x1F1E6..0x1F1FF && cp !in 0x1F3FB..0x1F3FF
            in 0x2600..0x27BF -> true // misc symbols + dingbats
            in 0x2300..0x23FF -> true
            in 0x2190..0x21FF -> true
            in 0x2B00..0x2BFF -> true
            in 0x25A0..0x25FF -> true
            in 0x2900..0x297F -> true
            // The one-codepoint pictographs that are not in a range above.
            0x00A9, 0x00AE, 0x203C, 0x2049, 0x2122, 0x2139, 0x24C2, 0x3030, 0x303D, 0x3297, 0x3299 -> true
            else -> false
        }
    }
}
