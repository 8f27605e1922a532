/*
 * Draws a vertical strip of letters for jumping through an indexed list, and turns touches and
 * accessibility actions on it into selections. The composable measures its own height and asks
 * indexColumn which letters fit and how far down to offset them. It then renders those letters,
 * with dots between entries when some letters are skipped. A press and drag reports each newly
 * touched letter once through onSelect with a haptic tick. Accessibility services see the strip as
 * an adjustable range over the present letters.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.roundToInt

import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics

/**
 * Touch and drawing use letters, while the accessibility range uses present, so the two lists can
 * differ; active is matched by string equality.
 */
@Composable
fun AlphabetIndex(
    letters: List<String>,
    present: List<String>,
    active: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    rowHeight: Dp = 16.dp,
    width: Dp = 22.dp,
) {
    if (letters.isEmpty()) return
    val colors = Falcon.colors
    val feedback = rememberHaptics()
    val density = LocalDensity.current
    val a11yLabel = stringResource(R.string.a11y_alphabet_index)
    BoxWithConstraints(
        modifier = modifier
            .width(width)
            .fillMaxHeight()
            .clipToBounds()
            .systemGestureExclusion(),
    ) {
        // This pixel height is what indexColumn divides into rows; it is infinite when the parent
        // leaves height unbounded, and indexColumn then lays out every letter.
        val heightPx = with(density) { maxHeight.toPx() }
        val rowPx = with(density) { rowHeight.toPx() }
        // Keyed on its inputs, so the layout is recomputed only when the letters or pixel sizes
        // change.
        val column = remember(letters, heightPx, rowPx) { indexColumn(letters, heightPx, rowPx) }
        // The offset sits before pointerInput, so the touch positions passed to letterAt are
        // measured from the top of the shifted column.
        Column(
            modifier = Modifier
                .offset { IntOffset(0, column.top.roundToInt()) }
                .pointerInput(letters, column) {
                    // The gesture handler restarts whenever letters or column change, because both
                    // are keys of pointerInput.
                    awaitEachGesture {
                        // With requireUnconsumed = false, a down already consumed elsewhere still
                        // starts a selection; consuming it keeps enclosing handlers from acting on
                        // it.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        down.consume()
                        var current = column.letterAt(down.position.y, letters)
                        // A null letter selects nothing and leaves current null, so the first
                        // letter reached while dragging still fires.
                        if (current != null) {
                            FalconHaptics.tick(feedback)
                            onSelect(current)
                        }
                        // The loop follows the drag until the pointer lifts or an event carries no
                        // change, and consumes each move.
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull() ?: break
                            if (!change.pressed) break
                            change.consume()
                            val letter = column.letterAt(change.position.y, letters)
                            // A selection fires only when the letter changes, so moving within one
                            // row gives a single tick and onSelect.
                            if (letter != null && letter != current) {
                                current = letter
                                FalconHaptics.tick(feedback)
                                onSelect(letter)
                            }
                        }
                    }
                }
                .semantics(mergeDescendants = false) {
                    contentDescription = a11yLabel
                    if (active != null) stateDescription = active
                    // The strip is exposed as a range only with at least two present letters.
                    if (present.size > 1) {
                        // The position is active's index in present, or 0 when active is null or
                        // absent, since indexOf returns -1. For example, five letters give the
                        // range 0..4 with steps 3, the values between the ends.
                        progressBarRangeInfo = ProgressBarRangeInfo(
                            current = present.indexOf(active).coerceAtLeast(0).toFloat(),
                            range = 0f..(present.size - 1).toFloat(),
                            steps = present.size - 2,
                        )
                        // The requested value is rounded and clamped to an index: with five
                        // letters, 2.6 selects present[3] and 9 selects present[4].
                        setProgress { target ->
                            val step = target.roundToInt().coerceIn(0, present.size - 1)
                            onSelect(present[step])
                            true
                        }
                    }
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            column.shown.forEachIndexed { index, letter ->
                if (index > 0) {
                    // Dots appear only when letters are skipped, filling the half-row gaps that
                    // indexColumn counted into total.
                    if (column.step > 1) {
                        Box(
                            modifier = Modifier.height(rowHeight / 2),
                            contentAlignment = Alignment.Center,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(3.dp)
                                    .clip(CircleShape)
                                    .background(colors.chatsTextSecondary.copy(alpha = 0.6f)),
                            )
                        }
                    }
                }
                val isActive = letter == active
                Box(
                    modifier = Modifier.size(width = 18.dp, height = rowHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    if (isActive) {
                        Box(
                            modifier = Modifier
                                .size(rowHeight)
                                .clip(CircleShape)
                                .background(colors.chatsGold),
                        )
                    }
                    // Font size and line height are converted from dp, so glyphs ignore the user's
                    // font scale and each line fills exactly one row.
                    Text(
                        text = letter,
                        style = FalconType.caption2.copy(
                            fontSize = with(density) { 11.dp.toSp() },
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = with(density) { rowHeight.toSp() },
                        ),
                        color = if (isActive) colors.onAccent else colors.chatsTextSecondary,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Picks the letters that fit into [height] at [row] pixels each. When not all fit, every
 * step-th letter is shown with a half-row separator between entries, and the last letter
 * is always kept. The column is centred vertically via its top offset.
 */
fun indexColumn(letters: List<String>, height: Float, row: Float): IndexColumn {
    // A row of zero or less would divide by zero below.
    if (letters.isEmpty() || row <= 0f) {
        return IndexColumn(emptyList(), 1, 0f, 0f, row)
    }
    // Without a usable height, the column gets room for every letter, which yields step 1 and top
    // 0.
    val available = if (height.isFinite() && height > 0f) height else letters.size * row
    val step = if (letters.size * row <= available) {
        1
    } else {
        // n entries with n−1 half-row gaps need 1.5·n·row − row/2, so (available +
        // row/2)/(1.5·row) is the most that fit; one is subtracted to leave room for the last
        // letter appended below.
        val fit = maxOf(((row / 2f + available) / (1.5f * row)).toInt() - 1, 1)
        // Take 26 letters, row 16 and available 300: fit = floor(308/24) − 1 = 11 and step =
        // ceil(26/11) = 3.
        maxOf(ceil(letters.size.toDouble() / fit).toInt(), 2)
    }
    val shown = letters.indices.step(step).map { letters[it] }.toMutableList()
    // In that example, indices 0, 3, …, 24 give nine letters, and the last letter is appended to
    // make ten.
    if (shown.last() != letters.last()) {
        shown.add(letters.last())
    }
    // That gives 10·16 + 9·8 = 232 pixels.
    val total = shown.size * row + if (step > 1) (shown.size - 1) * row / 2f else 0f
    // Top is half the slack, (300 − 232)/2 = 34. When fit bottoms out at 1, total can exceed
    // available; top is then 0 and AlphabetIndex clips the excess.
    val top = maxOf((available - total) / 2f, 0f)
    return IndexColumn(shown, step, top, total, row)
}
