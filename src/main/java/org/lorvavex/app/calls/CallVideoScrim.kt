package org.lorvavex.app.calls

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Затемнение поверх видео звонка: мягкая тень сверху и снизу для читаемости
 * текста и кнопок. Это чистая геометрия стопов без зависимостей от Compose-рисования.
 */
object CallVideoScrim {
    /** Высота fade'а под текстом звонка, dp. */
    val TEXT_FADE: Dp = 64.dp

    /** Высота нарастания затемнения над панелью, dp. */
    val PANEL_FADE: Dp = 120.dp

    /** Запасная позиция низа текста, если раскладка не дала меру, dp. */
    val FALLBACK_TEXT: Dp = 150.dp

    /** Запасное расстояние от низа до верха панели, если раскладка не дала меру, dp. */
    val FALLBACK_PANEL: Dp = 220.dp

    /** Затемнение у самого верха. */
    const val EDGE_TOP = 0.62f

    /** Затемнение у нижней границы текста звонка. */
    const val UNDER_TEXT = 0.60f

    /** Затемнение у верхней границы панели. */
    const val AT_PANEL = 0.55f

    /** Затемнение у самого низа. */
    const val EDGE_BOTTOM = 0.70f

    /**
     * Стоп градиента: на высоте [y] scrim равен [alpha].
     */
    data class Stop(val y: Float, val alpha: Float)

    /**
     * Возвращает 6 опорных stops (`0` -> `0.62`, `textBottom` -> `0.60`,
     * `+textFade` -> `0`, плато до `panelTop - panelFade`, `panelTop` -> `0.55`,
     * `height` -> `0.70`). [textBottom]/[panelTop] измеренные; при их отсутствии
     * берутся [fallbackText] и `height - fallbackPanel`.
     */
    fun stops(
        height: Float,
        textBottom: Float?,
        panelTop: Float?,
        textFade: Float,
        panelFade: Float,
        fallbackText: Float,
        fallbackPanel: Float,
    ): List<Stop> {
        val top = 0f
        /**
         * Height is raised to at least 1 so that coerceIn below always gets a non-empty range.
         * With zero or negative height, coerceIn(0, height) would throw.
         */
        val bottom = height.coerceAtLeast(1f)
        val textBottomY = (textBottom ?: fallbackText).coerceIn(top, bottom)
        val panelTopY = (panelTop ?: (bottom - fallbackPanel)).coerceIn(top, bottom)
        val textFadeEnd = (textBottomY + textFade).coerceAtMost(bottom)
        /**
         * The panel fade may not start before the text fade ends, so the stop positions never
         * decrease. If text and panel overlap, the transparent plateau shrinks to a point.
         */
        val panelFadeStart = (panelTopY - panelFade)
            .coerceAtLeast(textFadeEnd)
            .coerceAtMost(bottom)
        /**
         * This keeps the panel stop at or after panelFadeStart, so the six stops stay in ascending
         * y order.
         */
        val panelFadeEnd = panelTopY.coerceAtLeast(panelFadeStart).coerceAtMost(bottom)
        return listOf(
            Stop(top, EDGE_TOP),
            Stop(textBottomY, UNDER_TEXT),
            Stop(textFadeEnd, 0f),
            Stop(panelFadeStart, 0f),
            Stop(panelFadeEnd, AT_PANEL),
            Stop(bottom, EDGE_BOTTOM)
        )
    }

    /** Альфа в точке [y], линейно между соседними stops. */
    fun alphaAt(stops: List<Stop>, y: Float): Float {
        // Needs a non-empty list, because first() throws on an empty one. stops() always returns
        // six stops.
        if (y <= stops.first().y) return stops.first().alpha
        for (i in 1 until stops.size) {
            val a = stops[i - 1]
            val b = stops[i]
            if (y <= b.y) {
                val span = b.y - a.y
                // Stops that collapsed onto one y would divide by zero, so the later stop's alpha
                // wins.
                if (span <= 0f) return b.alpha
                // With textBottom 150 and textFade 64, the stops are (150, 0.60) and (214, 0). At
                // y = 182, alpha = 0.60 - 0.60 * 32 / 64 = 0.30.
                return a.alpha + (b.alpha - a.alpha) * (y - a.y) / span
            }
        }
        return stops.last().alpha
    }
}
