package org.lorvavex.app.design

import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.text.modifiers.TextAutoSizeLayoutScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Steps the type down in 0.5sp steps from [max] to [min], taking the first size at which the text
 * fits and no line breaks inside a word (see [breaksMidWord]); [min] when none does.
 */
internal class WholeWordsAutoSize(private val min: TextUnit, private val max: TextUnit) : TextAutoSize {

    override fun TextAutoSizeLayoutScope.getFontSize(constraints: Constraints, text: AnnotatedString): TextUnit {
        var size = max.value
        while (size > min.value) {
            val layout = performLayout(constraints, text, size.sp)
            val ends = (0 until layout.lineCount).map { layout.getLineEnd(it) }
            if (!layout.hasVisualOverflow && !breaksMidWord(text.text, ends)) return size.sp
            size -= 0.5f
        }
        return min
    }

    override fun equals(other: Any?): Boolean =
        other is WholeWordsAutoSize && other.min == min && other.max == max

    override fun hashCode(): Int = 31 * min.hashCode() + max.hashCode()
}
