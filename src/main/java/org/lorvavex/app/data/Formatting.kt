package org.lorvavex.app.data

import android.content.Context
import androidx.annotation.StringRes
import org.lorvavex.app.R
import org.lorvavex.app.design.AppLocale
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Режим отметки времени в списке чатов — по давности события. Вынесен отдельно от
 * [chatListStamp] как чистая функция без Android-контекста.
 */
internal fun stampKind(moment: LocalDate, today: LocalDate): StampKind {
    val daysAgo = ChronoUnit.DAYS.between(moment, today)
    return when {
        // Future dates (negative daysAgo) also show the time.
        daysAgo <= 0L -> StampKind.Time
        daysAgo == 1L -> StampKind.Yesterday
        // Only 2 to 6 days ago gets a weekday; exactly 7 falls through to the date.
        daysAgo < 7L -> StampKind.Weekday
        else -> StampKind.Date
    }
}

/**
 * Метка последнего сообщения в строке списка чатов — по давности: сегодня «время»,
 * вчера «вчера», неделя назад — день недели, остальное — дата.
 *
 * Непарсящаяся [iso] даёт пустую строку.
 */
fun chatListStamp(
    context: Context,
    iso: String?,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val z = Dates.parse(iso, zone) ?: return ""
    // "Today" is taken in the same zone as the parsed moment so the day comparison is consistent.
    val today = Instant.now().atZone(zone).toLocalDate()
    val moment = z.toLocalDate()
    return when (stampKind(moment, today)) {
        StampKind.Time -> Dates.time(z)
        StampKind.Yesterday -> context.getString(R.string.date_yesterday_lower)
        StampKind.Weekday -> Dates.weekday(context, z)
        StampKind.Date -> Dates.shortDate(z)
    }
}

/**
 * Чистое ядро «был(а) в сети» — из ISO-времени последнего визита и опорного
 * момента `now`: секунды давности и ветка формата. Вынесено отдельно от [lastSeen]
 * как функция без Android-контекста.
 */
internal fun lastSeenKind(
    iso: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): LastSeen {
    val lastMs = iso?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return LastSeen.Unknown
    // Whole seconds, dropping the fraction, so 59.9 s still counts as under a minute.
    val ago = Duration.between(lastMs, now).seconds
    val last = lastMs.atZone(zone)
    // Calendar days in the zone, not elapsed time, so a visit at 23:50 counts as yesterday at
    // 00:10. The elapsed-seconds branches are checked first and take priority.
    val daysAgo = ChronoUnit.DAYS.between(last.toLocalDate(), now.atZone(zone).toLocalDate())
    return when {
        // A visit later than now gives a negative ago and lands here.
        ago < 60 -> LastSeen.JustNow
        // Truncates: 125 s gives Minutes(2).
        ago < 3600 -> LastSeen.Minutes(ago / 60)
        ago < 86_400 -> LastSeen.Hours(ago / 3600)
        daysAgo == 0L -> LastSeen.TodayAt(last)
        daysAgo == 1L -> LastSeen.YesterdayAt(last)
        else -> LastSeen.OnDate(last)
    }
}

/**
 * Строка «был(а) в сети» по давности:
 * «только что» → «N мин» → «N ч» → «сегодня в …» → «вчера в …» → дата.
 *
 * [iso] — ISO-Instant визита; невалидное/пустое = «недавно».
 * Ветка формата выбирается в [lastSeenKind] в часовом поясе [zone].
 */
fun lastSeen(
    context: Context,
    iso: String?,
    zone: ZoneId = ZoneId.systemDefault(),
): String = when (val kind = lastSeenKind(iso, Instant.now(), zone)) {
    LastSeen.Unknown -> context.getString(R.string.presence_recently)
    LastSeen.JustNow -> context.getString(R.string.last_seen_just_now)
    is LastSeen.Minutes -> context.getString(R.string.last_seen_minutes, kind.value.toInt())
    is LastSeen.Hours -> context.getString(R.string.last_seen_hours, kind.value.toInt())
    is LastSeen.TodayAt -> context.getString(R.string.last_seen_at, Dates.time(kind.moment))
    is LastSeen.YesterdayAt ->
        context.getString(R.string.last_seen_yesterday_at, Dates.time(kind.moment))
    is LastSeen.OnDate -> context.getString(R.string.last_seen_date, Dates.shortDate(kind.moment))
}

/** Доля и индекс единицы (Б…ГБ) без зависимости от локали. */
internal fun sizeParts(bytes: Long): Pair<Double, Int> {
    var v = bytes.toDouble()
    var i = 0
    // The i < 3 limit caps the unit at GB, so 5 TB shows as 5120.0 GB. Example: 1536 bytes gives
    // (1.5, 1).
    while (v >= 1024 && i < 3) {
        v /= 1024
        i++
    }
    return v to i
}

/**
 * Человекочитаемый размер файла: Б → КБ → МБ → ГБ. Единицы — из строковых
 * ресурсов [context], число — по локали из [Dates.locale].
 */
fun formatSize(context: Context, bytes: Long?): String {
    // Zero and negative sizes give an empty string, as null does.
    if (bytes == null || bytes <= 0) return ""
    // Order must match the index returned by sizeParts.
    val units = intArrayOf(
        R.string.unit_byte,
        R.string.unit_kb,
        R.string.unit_mb,
        R.string.unit_gb,
    )
    val (v, i) = sizeParts(bytes)
    val locale = Dates.locale(context)
    // Below 1024 bytes v is a whole number, so no fraction is shown.
    val number = if (i == 0) String.format(locale, "%d", v.roundToInt())
    else String.format(locale, "%.1f", v)
    return "$number ${context.getString(units[i])}"
}

/**
 * Тот же размер для мест, где экранный контекст недоступен: берёт контекст из
 * [AppLocale], а без него — русские единицы по локали по умолчанию.
 */
@Deprecated(
    "Контекст берётся общий, а не экранный. Звать formatSize(context, bytes).",
    ReplaceWith("formatSize(context, bytes)"),
)
fun formatSize(bytes: Long?): String {
    if (bytes == null || bytes <= 0) return ""
    val context = AppLocale.appContext()
        ?: return legacyFormatSize(bytes)
    return formatSize(context, bytes)
}

private fun legacyFormatSize(bytes: Long): String {
    val units = listOf("Б", "КБ", "МБ", "ГБ")
    val (v, i) = sizeParts(bytes)
    return if (i == 0) "${v.roundToInt()} ${units[i]}"
    else String.format(Locale.getDefault(), "%.1f %s", v, units[i])
}

/** Число с разделителями групп по локали — «1 234 567» в русском срезе. */
fun formatNumber(context: Context, value: Long): String =
    NumberFormat.getIntegerInstance(Dates.locale(context)).format(value)

/**
 * Короткая длительность в одной, самой крупной подходящей единице:
 * секунды, минуты, часы или дни.
 */
fun formatDuration(context: Context, seconds: Int): String {
    // Negative seconds also land here. Larger values truncate: 5400 s gives 1 hour.
    if (seconds < 60) return context.getString(R.string.dur_seconds_short, seconds)
    if (seconds < 3600) return context.getString(R.string.dur_minutes_short, seconds / 60)
    if (seconds < 86_400) return context.getString(R.string.dur_hours_short, seconds / 3600)
    return context.getString(R.string.dur_days_short, seconds / 86_400)
}

/** Контекст с выбранным внутри приложения языком. */
fun Context.localized(): Context = AppLocale.wrap(this)

/**
 * Строка под выбранный в приложении язык; [fallback], если [AppLocale] строку
 * не вернул.
 */
internal fun text(@StringRes id: Int, fallback: String, vararg args: Any): String =
    AppLocale.string(id, *args) ?: fallback
