package org.lorvavex.app.data

import java.util.Locale

/**
 * One country that can serve Phone sign-in.
 *
 * @param iso ISO 3166-1 alpha-2 ("BG", "US"); drives the flag emoji.
 * @param dial E.164 country calling code without the "+" ("359", "1").
 * @param mask how to lay out the national number's digits, see [PhoneNumbers].
 * @param trunk the national prefix dialled *inside* the country, blank if none.
 * @param min / [max] accepted national digit counts.
 */
data class PhoneCountry(
    val iso: String,
    val dial: String,
    val mask: String,
    val trunk: String = "",
    val min: Int,
    val max: Int,
) {
    /** Regional-indicator flag, e.g. "BG" → "🇧🇬". */
    val flag: String
        get() = iso.uppercase()
            .map { Character.toChars(it.code + 0x1F1A5).concatToString() }
            .joinToString("")

    val plusDial: String get() = "+$dial"

    /** The country's name in [locale], falling back to the ISO code. */
    fun name(locale: Locale): String {
        // setRegion throws IllformedLocaleException unless iso is two letters or three digits, so
        // a malformed code fails here rather than reaching the fallback.
        val region = Locale.Builder().setRegion(iso).build()
        val name = region.getDisplayCountry(locale)
        // A blank name shows the raw code instead.
        return name.ifBlank { iso }
    }
}
