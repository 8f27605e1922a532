package org.lorvavex.app.calls

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Отступы и размеры шапки группового звонка: кнопка сворачивания и заголовок рядом с ней.
 */
object GroupCallHeaderLayout {
    /**
     * Minimum title height: the button bottom is 8 + 40 = 48dp, minus 12dp header top, giving
     * 36dp.
     */
    val headerTop: Dp = 12.dp

    /** Отступ кнопки сворачивания от верхнего края. */
    val minimizeTop: Dp = 8.dp

    val minimizeInset: Dp = 12.dp
    val minimizeSize: Dp = 40.dp
    val titleGap: Dp = 8.dp
    /**
     * The title starts past the button: 12 + 40 + 8 = 60dp from the side.
     */
    val titleSide: Dp = minimizeInset + minimizeSize + titleGap

    /** Минимальная высота заголовка: его нижний край на уровне низа кнопки сворачивания. */
    val titleMinHeight: Dp = minimizeTop + minimizeSize - headerTop
    val statusSide: Dp = 16.dp
}
