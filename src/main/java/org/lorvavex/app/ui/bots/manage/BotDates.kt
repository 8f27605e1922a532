package org.lorvavex.app.ui.bots.manage

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Short renderings of ISO instants in the system time zone; a missing or unparsable one
 * renders as an empty string.
 */
object BotDates {
    /**
     * Neither pattern has a year, so instants a year apart render alike.
     */
    private val day = DateTimeFormatter.ofPattern("dd.MM")
    private val dayTime = DateTimeFormatter.ofPattern("dd.MM HH:mm")

    /**
     * An unparsable text is caught here and yields null, not an exception.
     */
    private fun parse(iso: String?): ZonedDateTime? =
        iso?.let { runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()) }.getOrNull() }

    fun day(iso: String?): String = parse(iso)?.format(day).orEmpty()
    fun dayTime(iso: String?): String = parse(iso)?.format(dayTime).orEmpty()
}
