/*
 * Turns display names into lowercase nickname suggestions of at most 20 characters and tidies
 * typed nicknames. translit maps each character to ASCII. suggest builds a stem from the translit
 * output through clean and pads short stems with random digits. withDigits appends a three-digit
 * tail, and normalizeTyped filters raw input down to a-z, digits and underscores.
 */
package org.lorvavex.app.data

import java.text.Normalizer
import kotlin.random.Random

object NickSuggest {
    /**
     * translit consults these per-character replacements first, before the a–z/digit rule and
     * letter folding. The keys are lowercase because translit lowercases its input.
     */
    private val table: Map<Char, String> = mapOf(
        'а' to "", 'б' to "", 'в' to "", 'г' to "", 'ґ' to "", 'д' to "",
        'е' to "", 'ё' to "", 'є' to "", 'ж' to "", 'з' to "", 'и' to "",
        'і' to "", 'ї' to "", 'й' to "", 'к' to "", 'л' to "", 'м' to "",
        'н' to "", 'о' to "", 'п' to "", 'р' to "", 'с' to "", 'т' to "",
        'у' to "", 'ф' to "", 'х' to "", 'ц' to "", 'ч' to "", 'ш' to "",
        'щ' to "", 'ъ' to "", 'ы' to "", 'ь' to "", 'э' to "", 'ю' to "",
        'я' to "", '\'' to "", '’' to "",
    )

    private val allowed = Regex("")

    /**
     * For example, "Zoë 7!" is lowercased, keeps z, o and 7, folds ë to e through NFD, and turns
     * the space and the exclamation mark into underscores, giving "zoe_7_".
     */
    fun translit(text: String): String {
        val out = StringBuilder()
        for (ch in text.lowercase()) {
            val mapped = table[ch]
            if (mapped != null) {
                out.append(mapped)
                continue
            }
            if (ch in 'a'..'z' || ch in '0'..'9') {
                out.append(ch)
                continue
            }
            if (ch.isLetter()) {
                // Litery z diakrytykami: rozkład NFD i zostawienie samych liter a–z
                val folded = Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)
                    .filter { it in 'a'..'z' }
                out.append(folded)
            } else {
                out.append('_')
            }
        }
        return out.toString()
    }

    fun suggest(name: String, random: Random = Random.Default): String {
        val base = name.trim().split(Regex(""))
            .map { clean(translit(it)) }
            .filter { it.isNotEmpty() }
        val stem = when {
            base.isEmpty() -> ""
            base.size == 1 -> base[0]
            else -> base[0] + "_" + base[1].first()
        }.take(20).trim(*charArrayOf())
        // A stem of one or two characters gets an underscore and four random digits, so "jo"
        // becomes something like "jo_4821". An empty stem becomes "user" plus four digits.
        val fixed = when {
            stem.length >= 3 -> stem
            stem.isEmpty() -> "user" + digits(random, 4)
            else -> stem + "_" + digits(random, 4)
        }
        return fixed.take(20)
    }

    fun withDigits(nick: String, random: Random = Random.Default): String {
        val tail = digits(random, 3)
        // At most 16 characters of the nick are kept, so the nick, underscore and three digits
        // never exceed 20. A 25-character nick gives 16 + 1 + 3 = 20.
        return nick.take(19 - tail.length).trimEnd(*charArrayOf()) + "_" + tail
    }

    fun valid(nick: String): Boolean = allowed.matches(nick)

    fun normalizeTyped(text: String): String =
        text.lowercase().removePrefix("@")
            .filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }
            .take(20)

    private fun clean(text: String): String =
        text.replace(Regex("_+"), "_").trim(*charArrayOf())

    private fun digits(random: Random, n: Int): String =
        (1..n).map { random.nextInt(0, 10) }.joinToString("")
}
