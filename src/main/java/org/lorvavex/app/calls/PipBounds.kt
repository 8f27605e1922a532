package org.lorvavex.app.calls

import androidx.compose.ui.geometry.Offset

/** Geometria okna PiP: zakres pozycji rogów, rozmiar okna i ekranu. */
data class PipBounds(
    val minX: Float,
    val maxX: Float,
    val minY: Float,
    val maxY: Float,
    val width: Float,
    val height: Float,
    val screenWidth: Float,
    val screenHeight: Float,
    val insetTop: Float,
) {
    fun offset(corner: PipCorner): Offset {
        val x = if (corner.left) minX else maxX
        val y = if (corner.top) minY else maxY
        return Offset(x, y)
    }

    /** Najbliższy róg: scala aktualną pozycję z [velocity] (fling) i porównuje z geometrycznym środkiem. */
    fun nearest(at: Offset, velocity: Offset = Offset.Zero): PipCorner {
        // Projects the window centre along the fling, so 2000 px/s moves it 300 px further before
        // a side is chosen.
        val x = at.x + velocity.x * FLING_SECONDS + width / 2f
        val y = at.y + velocity.y * FLING_SECONDS + height / 2f
        // Midpoint between the window centres at minX and maxX: minX 16, maxX 584 and width 200
        // give 400.
        val midX = (minX + maxX + width) / 2f
        val midY = (minY + maxY + height) / 2f
        return PipCorner.of(top = y < midY, left = x < midX)
    }

    /** Trzyma przeciągane okno wewnątrz ekranu, nie wyżej niż [insetTop]. */
    fun clampDrag(at: Offset): Offset {
        // maxOf keeps the upper bound at or above the lower one, because coerceIn throws on an
        // empty range.
        val x = at.x.coerceIn(0f, maxOf(0f, screenWidth - width))
        val y = at.y.coerceIn(insetTop, maxOf(insetTop, screenHeight - height))
        return Offset(x, y)
    }

    companion object {
        /** Jak daleko "dalej" ciągnie fling przy określaniu rogu. */
        const val FLING_SECONDS = 0.15f

        fun of(
            screenWidth: Float,
            screenHeight: Float,
            insetLeft: Float,
            insetTop: Float,
            insetRight: Float,
            insetBottom: Float,
            titleBottom: Float?,
            panelTop: Float?,
            width: Float,
            height: Float,
            margin: Float,
            gap: Float,
            fallbackTop: Float,
            edgeBottom: Float,
        ): PipBounds {
            val minX = insetLeft + margin
            // When the window is wider than the free space, maxX equals minX and the window stays
            // on the left.
            val maxX = maxOf(minX, screenWidth - insetRight - margin - width)
            // Bez paska tytułu górna granica liczona jest od insetu i fallbackTop.
            val minY = maxOf(if (titleBottom != null) titleBottom + gap else insetTop + fallbackTop, insetTop + gap)
            // The bottom limit is the nearer of the screen edge and panelTop minus gap, and maxY
            // never goes above minY.
            val maxY = maxOf(minY, minOf(screenHeight - insetBottom - edgeBottom, panelTop?.let { it - gap } ?: (screenHeight - insetBottom - edgeBottom)) - height)
            return PipBounds(minX, maxX, minY, maxY, width, height, screenWidth, screenHeight, insetTop)
        }
    }
}
