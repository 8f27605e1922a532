package org.lorvavex.app.ui.common

/**
 * Раскладка индексной колонки: показанные буквы, шаг и вертикаль (top, drawn, rowPx).
 */
data class IndexColumn(
    val shown: List<String>,
    val step: Int,
    val top: Float,
    val drawn: Float,
    val rowPx: Float,
) {
    /**
     * Буква под координатой y: доля пути от top по высоте drawn, зажатая в [0, 1),
     * переводится в индекс списка letters.
     */
    fun letterAt(y: Float, letters: List<String>): String? {
        if (letters.isEmpty() || drawn <= 0f) return null
        // The upper bound 1 - 1e-4 keeps f * size below size. With 26 letters and y at the bottom,
        // the index is 25.
        val f = ((y - top) / drawn).coerceIn(0f, 1f - 1e-4f)
        return letters[(f * letters.size).toInt().coerceIn(letters.indices)]
    }
}
