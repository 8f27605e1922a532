package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.glow
import org.lorvavex.app.design.rememberHaptics

private val ThumbSize = 27.dp
private val TrackHeight = 4.dp
private val SliderHeight = 40.dp

/**
 * Fully drawn slider: a thin flat track, an accent fill up to the thumb, and a
 * flat white thumb with a subtle drop shadow. [value] snaps to [step] within [range].
 * [onSettled] receives the final value when a tap or drag ends.
 */
@Composable
fun FalconSlider(
  value: Int,
  range: IntRange,
  onValue: (Int) -> Unit,
  label: String,
  modifier: Modifier = Modifier,
  step: Int = 1,
  onSettled: ((Int) -> Unit)? = null,
) {
  val colors = Falcon.colors
  val feedback = rememberHaptics()
  val density = LocalDensity.current
  val thumbPx = with(density) { ThumbSize.toPx() }
  var widthPx by remember { mutableFloatStateOf(0f) }
  // The gesture block is keyed only on density, range and step and is not restarted on other recompositions, so it reads
  // the value and callbacks through these holders to see the latest ones.
  val currentValue = rememberUpdatedState(value)
  val currentOnValue = rememberUpdatedState(onValue)
  val currentOnSettled = rememberUpdatedState(onSettled)

  // Floored at 1 so a single-value range never divides by zero. For example, 0..100 with step 5
  // gives span 100 and total 20 steps.
  val span = (range.last - range.first).coerceAtLeast(1)
  val total = (span / step).coerceAtLeast(1)

  /** Snaps a touch x-position to a step value, reports it if it changed, and returns it (null before layout). */
  val pick: (Float) -> Int? = pick@{ x ->
    val track = widthPx - thumbPx
    if (track <= 0f) return@pick null
    // Maps the thumb centre rather than its left edge: half a thumb in from either end reads as 0
    // or 1.
    val fraction = ((x - thumbPx / 2f) / track).coerceIn(0f, 1f)
    val raw = range.first + (fraction * total).roundToInt() * step
    // The clamp matters when step exceeds span, because total is forced to 1 and first + step
    // would overshoot last.
    val clamped = raw.coerceIn(range.first, range.last)
    // Reports only real changes, so haptics tick once per step crossed and not on every move
    // event.
    if (clamped != currentValue.value) {
      FalconHaptics.tick(feedback)
      currentOnValue.value(clamped)
    }
    clamped
  }

  val trackColor = if (colors.isDark) Color(0xFF39393D) else Color(0xFFE9E9EA)
  val fraction = ((value - range.first).toFloat() / span).coerceIn(0f, 1f)
  val thumbOffset = with(density) { (widthPx - thumbPx).coerceAtLeast(0f).toDp() } * fraction

  Box(
    modifier = modifier.fillMaxWidth().height(SliderHeight)
      .onSizeChanged { widthPx = it.width.toFloat() }
      .pointerInput(density, range, step) {
        awaitEachGesture {
          val down = awaitFirstDown(requireUnconsumed = false)
          // Starts at the current value, so onSettled still receives a value if pick returns null
          // before layout.
          var settled = currentValue.value
          val slop = awaitHorizontalTouchSlopOrCancellation(down.id) { change, _ ->
            change.consume()
          }
          if (slop == null) {
            // A tap (no drag): jump the thumb to the touched position.
            val up = currentEvent.changes.firstOrNull { it.id == down.id }
            // Counts as a tap only if this pointer was lifted and nobody else consumed the up
            // event.
            if (up != null && !up.pressed && !up.isConsumed) {
              pick(down.position.x)?.let { settled = it }
              up.consume()
              currentOnSettled.value?.invoke(settled)
            }
          } else {
            pick(slop.position.x)?.let { settled = it }
            horizontalDrag(slop.id) { change ->
              pick(change.position.x)?.let { settled = it }
              change.consume()
            }
            currentOnSettled.value?.invoke(settled)
          }
        }
      }
      .semantics {
        stateDescription = label
        // The steps count excludes both endpoints: 0..100 with step 10 gives total 10 and 9 steps.
        progressBarRangeInfo = ProgressBarRangeInfo(
          value.toFloat(),
          range.first.toFloat()..range.last.toFloat(),
          (total - 1).coerceAtLeast(0),
        )
        // Accessibility adjustments are single actions, so both the change and the settle are
        // reported at once.
        setProgress { requested ->
          val target = (range.first + ((requested - range.first) / step).roundToInt() * step)
            .coerceIn(range.first, range.last)
          currentOnValue.value(target)
          currentOnSettled.value?.invoke(target)
          true
        }
      },
    contentAlignment = Alignment.CenterStart,
  ) {
    // Inactive track.
    Box(
      modifier = Modifier.fillMaxWidth().height(TrackHeight)
        .align(Alignment.Center)
        .clip(CircleShape)
        .background(trackColor),
    )
    // Active (filled) portion up to the thumb.
    Box(
      modifier = Modifier.width(thumbOffset + ThumbSize / 2f).height(TrackHeight)
        .align(Alignment.CenterStart)
        .clip(CircleShape)
        .background(colors.accent),
    )
    // Soft flat thumb.
    Box(
      modifier = Modifier
        .offset(x = thumbOffset)
        .size(ThumbSize)
        .glow(CircleShape, Color.Black.copy(alpha = 0.15f), 4.dp, 2.dp)
        .clip(CircleShape)
        .background(Color.White),
    )
  }
}
