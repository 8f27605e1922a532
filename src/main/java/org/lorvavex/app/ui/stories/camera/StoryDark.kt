package org.lorvavex.app.ui.stories.camera

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Фирменная тёмная палитра конструкторов сторис.
 */
object StoryDark {
    val text = Color(0xFFF5F5F7)            // основной текст
    val textSecondary = Color(0xFF929298)   // вторичный
    val divider = Color.White.copy(alpha = .10f)
    val card = Color(0xFF171719)            // поверхности
    val elevated = Color(0xFF1F1F22)        // приподнятые поверхности
    val gold = Color(0xFFD5AF37)            // акцент
    val goldStrong = Color(0xFFE0BA45)
    val onAccent = Color(0xFF0A0906)        // текст поверх акцента
    val missed = Color(0xFFFF4D57)          // не пришли (red)

    /**
     * A getter, so each access builds a new Brush.
     */
    val accentGradient get() = Brush.linearGradient(listOf(Color(0xFF8C6D1F), Color(0xFFE8C87A), Color(0xFFC9A227)))

    /** Встроенные фоны редактора. */
    val backgrounds = listOf("#1C1A16", "#8C6D1F", "#4A6FA5", "#3F8F6B", "#A85068", "#6B5BA5", "#C0763A")
}
