package org.lorvavex.app.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing steps on a 4dp grid: xN is N × 4dp. */
object FalconSpace {
    val x2: Dp = 8.dp
    val x3: Dp = 12.dp
    val x5: Dp = 20.dp
}
