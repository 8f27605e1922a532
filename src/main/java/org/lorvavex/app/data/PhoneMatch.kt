package org.lorvavex.app.data

import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import java.security.MessageDigest
import java.util.Locale

/**
 * Нормализация номеров до E.164 (+countrycode+number) и их SHA-256 хеш.
 * Хешируется только ввод из цифр, "+" и базовых разделителей (см. looksLikePhone).
 */
object PhoneMatch {

    const val DEFAULT_REGION = "UA" // fallback when device locale is unknown
    const val MIN_LENGTH = 8

    fun looksLikePhone(text: String): Boolean {
        val symbols = text.filter { it.isDigit() || it in "+()- ." }
        val digits = symbols.count { it.isDigit() }
        // Every character must be a digit or an allowed separator, and at least 7 digits are
        // required.
        return digits >= 7 && symbols.length == text.length
    }

    /** Приводит ввод к чистой форме E.164: "+" + только цифры. */
    fun normalize(raw: String, regionCode: String): String {
        val hasPlus = raw.startsWith("+")
        val digits = raw.filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        if (hasPlus) return "+$digits"

        val code = callingCode(regionCode)
        return when {
            // This is checked before the single-0 case so that "0049…" gives "+49…" rather than a
            // local number.
            digits.startsWith("00") -> "+" + digits.drop(2)
            // The 8 trunk prefix becomes +7 here, e.g. "89161234567" gives "+79161234567". The
            // region is matched as given, without uppercasing.
            digits.startsWith("8") && regionCode in setOf("RU", "KZ") -> "+7" + digits.drop(1)
            // With UA, for example, "0501234567" becomes "+380501234567".
            digits.startsWith("0") -> "+$code" + digits.drop(1)
            // With an unknown region, code is empty and this always matches, so the digits just
            // get a "+".
            digits.startsWith(code) -> "+$digits"
            else -> "+$code$digits"
        }
    }

    fun callingCode(regionCode: String): String = when (regionCode.uppercase()) {
        "UA" -> "380"
        "RU" -> "7"
        "KZ" -> "7"
        "GB" -> "44"
        "US", "CA" -> "1"
        "DE" -> "49"
        "PL" -> "48"
        "TR" -> "90"
        "IL" -> "972"
        else -> ""
    }

    /** Телефонный код страны с "+", либо просто "+" для неизвестного региона. */
    fun callingPrefix(regionCode: String): String {
        val code = callingCode(regionCode)
        return if (code.isEmpty()) "+" else "+$code"
    }

    fun hash(normalized: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(normalized.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(Locale.ROOT, it) }
    }

    /** Возвращает хеш, если [text] похож на телефон и достаточно длинный, иначе null. */
    fun hashOfTyped(text: String, regionCode: String): String? {
        if (!looksLikePhone(text)) return null
        val normalized = normalize(text, regionCode)
        // The length includes the "+", so at least 7 digits are needed.
        if (normalized.length < MIN_LENGTH) return null
        return hash(normalized)
    }

    /** Регион устройства по системным локалям, иначе [DEFAULT_REGION]. */
    fun region(context: Context): String {
        val sim = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runCatching {
                context.getSystemService(LocaleManager::class.java)
                    ?.systemLocales
                    ?.takeIf { !it.isEmpty }?.get(0)?.country
            }.getOrNull()
        } else {
            null
        }
        val resourcesCountry =
            Resources.getSystem().configuration.locales.takeIf { !it.isEmpty }?.get(0)?.country
        // The order sets priority: LocaleManager first, then system resources, then the default
        // locale.
        return listOf(sim, resourcesCountry, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrBlank() }
            ?: DEFAULT_REGION
    }
}
