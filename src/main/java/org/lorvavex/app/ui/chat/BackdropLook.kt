package org.lorvavex.app.ui.chat

import androidx.compose.ui.graphics.Color

/**
 * A chat backdrop's look: a [base] color, optional [second] and [glow] colors,
 * and the [pattern] drawn over them.
 */
class BackdropLook(
    val base: Color,
    val second: Color?,
    val glow: Color?,
    val pattern: BackdropPattern,
)
