package org.lorvavex.app.ui.common

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Вкладка фильтра: заголовок, иконки (обычная и активная) и счётчик.
 */
data class FilterItem(
    val title: String,
    val icon: ImageVector? = null,
    val activeIcon: ImageVector? = null,
    val count: Int = 0,
)
