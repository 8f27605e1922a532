package org.lorvavex.app.calls

import android.content.Context

/** Róg okna PiP — zapamiętany w preferencjach. */
object PipCorners {
    /**
     * load and save share these names, so changing either loses the stored corner.
     */
    private const val PREFS = "call_pip"
    private const val KEY = "corner"

    /** Przeskakuje na następny róg zgodnie z ruchem wskazówek zegara. */
    fun next(corner: PipCorner): PipCorner = when (corner) {
        PipCorner.TopRight -> PipCorner.BottomRight
        PipCorner.BottomRight -> PipCorner.BottomLeft
        PipCorner.BottomLeft -> PipCorner.TopLeft
        PipCorner.TopLeft -> PipCorner.TopRight
    }

    /** Best-effort — błąd odczytu daje domyślny róg. */
    fun load(context: Context): PipCorner =
        runCatching { PipCorner.of(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)) }
            .getOrDefault(PipCorner.default)

    /**
     * Write errors are dropped, and apply commits to disk asynchronously.
     */
    fun save(context: Context, corner: PipCorner) {
        runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, corner.key).apply()
        }
    }
}
