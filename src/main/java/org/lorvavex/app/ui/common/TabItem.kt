package org.lorvavex.app.ui.common

import androidx.compose.ui.graphics.vector.ImageVector

/** Одна вкладка — иконка и заголовок. */
data class TabItem(
    val title: String,
    val icon: ImageVector,
)
