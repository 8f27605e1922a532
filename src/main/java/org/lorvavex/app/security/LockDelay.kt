package org.lorvavex.app.security

import androidx.annotation.StringRes
import org.lorvavex.app.R

/** Задержка перед блокировкой после ухода из приложения. */
enum class LockDelay(val seconds: Long, @StringRes val titleRes: Int) {
    /**
     * Keep entries ascending by seconds, because of() scans them in reverse and takes the first
     * one not above the stored value.
     */
    Immediately(0, R.string.lock_delay_immediately),
    HalfMinute(30, R.string.lock_delay_30sec),
    Minute(60, R.string.lock_delay_1min),
    FiveMinutes(300, R.string.lock_delay_5min),
    Hour(3600, R.string.lock_delay_1hour);

    /**
     * For example, 45 gives HalfMinute and 4000 gives Hour. A negative value matches no entry and
     * also gives HalfMinute.
     */
    companion object {
        /**
         * Укладывает сохранённое число секунд в ближайший не больший вариант шкалы.
         * Без значения или когда подходящего варианта нет — полминуты.
         */
        fun of(seconds: Int?): LockDelay =
            entries.asReversed().firstOrNull { seconds != null && it.seconds <= seconds } ?: HalfMinute
    }
}
