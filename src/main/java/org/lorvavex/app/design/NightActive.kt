package org.lorvavex.app.design

/** Whether the night schedule is on and [minute] (0..1439) falls inside its window. */
internal fun nightActive(mode: NightMode, startMinute: Int, endMinute: Int, minute: Int): Boolean =
    mode == NightMode.Schedule && isNightAt(minute, startMinute, endMinute)
