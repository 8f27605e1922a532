package org.lorvavex.app.design

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Base text style: sizes + size-linked line heights, no font padding. */
fun base(size: Int, lineHeight: Int, weight: FontWeight = FontWeight.Normal): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    lineHeight = lineHeight.sp,
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/**
 * A text size that does **not** follow the system font scale. Use it for `fontSize`.
 */
@Composable
fun fixedSp(dp: Float): TextUnit = with(LocalDensity.current) { dp.dp.toSp() }

/** Renders [content] with its `sp` text scaled to at most [max]× regardless of the system font scale. */
@Composable
fun CapFontScale(max: Float, content: @Composable () -> Unit) {
    // Only the sp scale is swapped below; density is kept, so dp sizes and layout stay as they
    // are.
    val current = LocalDensity.current
    // At or under the cap the user's own scale is used as is, with no extra provider.
    if (current.fontScale <= max) {
        content()
    } else {
        // Caps the sp scale only: 16sp at fontScale 2.0 with max 1.3 renders as 20.8dp instead of
        // 32dp.
        CompositionLocalProvider(LocalDensity provides Density(current.density, max), content = content)
    }
}

/**
 * A `dp` that still tracks the system font scale, but never beyond [max] — so fixed-height regions
 * grow enough to keep up with large text without swallowing the screen. Pair with [CapFontScale].
 */
@Composable
fun scaledDp(base: Dp, max: Dp): Dp =
    (base * LocalDensity.current.fontScale).coerceAtMost(max)

/**
 * A `BasicText` `autoSize` that steps the type down in 0.5sp steps from [size] to at least
 * [size]×[factor] until the text fits.
 */
@OptIn(ExperimentalFoundationApi::class)
fun shrink(size: TextUnit, factor: Float): TextAutoSize =
    TextAutoSize.StepBased(minFontSize = size * factor, maxFontSize = size, stepSize = 0.5.sp)

/** [shrink] from this size. */
@JvmName("shrinkFrom")
fun TextUnit.shrink(factor: Float): TextAutoSize = shrink(this, factor)

/**
 * Like [shrink], from [size] down to [size]×[factor], but sized so that words stay whole.
 */
@OptIn(ExperimentalFoundationApi::class)
fun shrinkWords(size: TextUnit, factor: Float): TextAutoSize =
    WholeWordsAutoSize(size * factor, size)

/** [shrinkWords] from this size. */
@JvmName("shrinkWordsFrom")
fun TextUnit.shrinkWords(factor: Float): TextAutoSize = shrinkWords(this, factor)

/**
 * Whether any of [lineEnds] is a mid-word split: `text[lineEnd-1]` and `text[lineEnd]` are both
 * non-whitespace and the character before the break isn't a hyphen, a real hyphen or a soft hyphen.
 */
fun breaksMidWord(text: String, lineEnds: List<Int>): Boolean = lineEnds.any { end ->
    if (end < 1 || end >= text.length) return@any false
    // The guard above keeps both indexes in range, so an end equal to text.length is never a
    // split.
    val before = text[end - 1]
    val after = text[end]
    val midWord = !before.isWhitespace() && !after.isWhitespace()
    // U+2010 is the hyphen and U+00AD the soft hyphen; any other dash before the break still
    // counts as mid-word.
    val realHyphenBreak = before == '-' || before == '\u2010' || before == '\u00AD'
    midWord && !realHyphenBreak
}
