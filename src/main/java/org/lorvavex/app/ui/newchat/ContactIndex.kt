package org.lorvavex.app.ui.newchat

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/**
 * Everything alphabetical in the new-chat list, in one collator: the letter
 * rail, the sections behind it and the search over the same people.
 */
internal class ContactIndex(
    people: List<Person>,
    language: String,
    private val locale: Locale,
) {
    /** The rail, in display order: the alphabet, then other letters found, then everything else under [OTHER]. */
    val letters: List<String>

    /** Contacts grouped by letter, each group already sorted. */
    val sections: List<ContactSection>

    /**
     * Every person lands in exactly one bucket. The rail always ends in OTHER, even when nobody
     * sits there.
     */
    init {
        val base = alphabet(language)
        val bucket = HashMap<String, MutableList<Person>>()
        for (p in people) bucket.getOrPut(letterFor(p, base, locale)) { mutableListOf() }.add(p)
        val c = collator(locale)
        // Extra letters are ordered at primary strength, so case and accents do not split or
        // reorder them.
        letters = base +
            bucket.keys.filter { it != OTHER && it !in base }.sortedWith { a, b -> c.compare(a, b) } +
            OTHER
        // Sections follow rail order, and letters with nobody behind them are dropped.
        sections = letters.mapNotNull { l -> bucket[l]?.let { ContactSection(l, sorted(it, locale)) } }
    }

    /** The letters that have somebody behind them — what the rail renders. */
    val present: List<String> get() = sections.map { it.letter }

    /** The key of the first section at or after [letter] — where a rail tap or a drag lands. */
    fun sectionFor(letter: String): String? {
        if (sections.isEmpty()) return null
        // A letter not on the rail lands on the first section.
        val from = letters.indexOf(letter).takeIf { it >= 0 } ?: return sections.first().key
        val present = sections.map { it.letter }.toHashSet()
        // Scans forward to the nearest populated letter. Past the last one it falls back to the
        // last section.
        for (i in from until letters.size) {
            val l = letters[i]
            if (l in present) return ContactSection.key(l)
        }
        return sections.last().key
    }

    companion object {
        private val LATIN = ('A'..'Z').map { it.toString() }
        private val MARKS = Regex("\\p{Mn}+")
        const val OTHER = "#"

        /** The rail's alphabet for the given language. */
        fun alphabet(language: String): List<String> = when (language) {
            "uk" -> "АБВГҐДЕЄЖЗИІЇЙКЛМНОПРСТУФХЦЧШЩЮЯ"
            "en" -> "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            else -> "АБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЭЮЯ"
        }.map { it.toString() }

        fun letterFor(p: Person, base: List<String>, locale: Locale): String {
            val head = p.title.trim()
            if (head.isEmpty()) return OTHER
            // Taking the code point, not the char, keeps a surrogate-pair head whole.
            val cp = head.codePointAt(0)
            if (!Character.isLetter(cp)) return OTHER
            val ch = String(Character.toChars(cp)).uppercase(locale)
            if (ch in base) return ch
            // Fold accents before bucketing ('Ü' sits with the 'U's); otherwise
            // keep the head's own glyph.
            val latin = fold(ch, locale).uppercase(locale)
            // With the default alphabet, 'Ё' is not in base, but it folds to 'Е', which is.
            return if (latin in base || latin in LATIN) latin else ch
        }

        fun sorted(people: List<Person>, locale: Locale): List<Person> {
            val c = collator(locale)
            // Titles equal at primary strength, like "anna" and "Anna", are ordered by id, so the
            // result is deterministic.
            return people.sortedWith { x, y -> c.compare(x.title, y.title).takeIf { it != 0 } ?: x.id.compareTo(y.id) }
        }

        /**
         * The contacts matching a query — by name or handle, with accents folded
         * out on both sides ('Петр' finds 'Пётр'). Sorted as the written index is.
         */
        fun matching(people: List<Person>, query: String, locale: Locale): List<Person> {
            val q = query.trim()
            // Unlike BookFilter, an empty query matches nobody.
            if (q.isEmpty()) return emptyList()
            val foldedQuery = fold(q, locale)
            val foldedHandle = fold(q.removePrefix("@"), locale)
            return sorted(
                people.filter { p ->
                    (foldedQuery.isNotEmpty() &&
                        (fold(p.displayName, locale).contains(foldedQuery) ||
                            fold(p.serverName, locale).contains(foldedQuery))) ||
                        (foldedHandle.isNotEmpty() && fold(p.username, locale).contains(foldedHandle))
                },
                locale,
            )
        }

        /** Accents and marks out, case down: 'Ülrich' and 'ULRICH' meet 'Ulrich'. */
        internal fun fold(text: String, locale: Locale): String =
            Normalizer.normalize(text, Normalizer.Form.NFD).replace(MARKS, "").lowercase(locale)

        private fun collator(locale: Locale): Collator =
            Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
    }
}
