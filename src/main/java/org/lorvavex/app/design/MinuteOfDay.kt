package org.lorvavex.app.design

import java.time.LocalTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The minute of the day ([0, 1440)) every minute — aligned to the clock, not to when the
 * collector happened to subscribe.
 */
internal fun minuteOfDay(): Flow<Int> = flow {
    while (true) {
        val now = LocalTime.now()
        emit(now.hour * 60 + now.minute)
        // Sleeps to the next whole minute; at 12:00:45.300 this waits 14,700 ms.
        delay(60_000 - System.currentTimeMillis() % 60_000)
    }
}
