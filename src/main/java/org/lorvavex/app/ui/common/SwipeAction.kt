/*
 * Holds the title, icon, color and click callback for one swipe action.
 */
package org.lorvavex.app.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class SwipeAction(
    val title: String,
    val icon: ImageVector,
    val color: Color,
    val onClick: () -> Unit,
)
