package org.lorvavex.app.ui.chat

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of the attach sheet's action grid: an [icon], a title, a [tag]
 * and the action run by [onClick].
 */
class AttachAction(
    val icon: ImageVector,
    @StringRes val titleRes: Int,
    val tag: String,
    val onClick: () -> Unit,
)
