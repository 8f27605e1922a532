package org.lorvavex.app.design

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.appearanceStore: DataStore<Preferences> by preferencesDataStore("appearance")

/**
 * The spoofed background applies only at night; by day it is dropped as null.
 */
private fun themeInputs(
    s: ThemeSettings,
    spoofed: ChatBackground?,
    night: Boolean,
): ThemeInputs = ThemeInputs(
    s,
    if (night) spoofed else null,
)

/**
 * Range is half-open and may wrap past midnight: from 1320, to 420 covers 22:00–06:59, so minute
 * 30 is night.
 */
fun isNightAt(minuteOfDay: Int, from: Int, to: Int): Boolean {
    // Equal bounds mean an empty window, so never night.
    if (from == to) return false
    return if (from < to) minuteOfDay in from until to
    else minuteOfDay >= from || minuteOfDay < to
}
