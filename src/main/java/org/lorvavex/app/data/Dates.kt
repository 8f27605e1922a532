/*
 * Formats and parses the app's ZonedDateTime values. Time and short date use fixed numeric
 * patterns whatever the language, while weekday and day-month names follow the locale chosen by
 * locale(context). parse turns ISO-8601 instant strings into zoned times and yields null instead
 * of throwing.
 */
package org.lorvavex.app.data

import android.content.Context

import androidx.core.os.ConfigurationCompat

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

import org.lorvavex.app.design.AppLocale

object Dates {
    private val TIME = DateTimeFormatter.ofPattern("HH:mm")
    private val SHORT_DATE = DateTimeFormatter.ofPattern("dd.MM.yy")

    // Первая локаль из конфигурации ресурсов; если её нет — локаль приложения.
    fun locale(context: Context): Locale =
        ConfigurationCompat.getLocales(context.resources.configuration)
            .takeUnless { it.isEmpty }
            ?.get(0)
            ?: AppLocale.locale(context)

    /**
     * HH is the 24-hour clock and seconds are dropped, so 14:05:59 prints as 14:05.
     */
    fun time(moment: ZonedDateTime): String =
        moment.format(TIME)

    fun shortDate(moment: ZonedDateTime): String =
        moment.format(SHORT_DATE)

    /** Короткий день недели — «вт»/«tue» по текущему языку. */
    fun weekday(context: Context, moment: ZonedDateTime): String =
        moment.dayOfWeek.getDisplayName(TextStyle.SHORT, locale(context))

    /** День и месяц, без года. */
    fun dayAndMonth(context: Context, moment: ZonedDateTime): String =
        DateTimeFormatter.ofPattern("d MMMM", locale(context)).format(moment)

    fun parse(iso: String?, zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime? =
        iso?.let {
            // Instant.parse accepts only instant text ending in Z or an offset, so any parse
            // failure becomes null, as does a null input.
            runCatching { Instant.parse(it).atZone(zone) }.getOrNull()
        }
}
