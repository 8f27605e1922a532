/*
 * Pairs a drawing path with the style used to draw it.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawStyle

internal class PatternMarks(val path: Path, val style: DrawStyle)
