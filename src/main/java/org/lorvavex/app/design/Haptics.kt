package org.lorvavex.app.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback

/** The haptics of the current view. */
@Composable
fun rememberHaptics(): HapticFeedback = LocalHapticFeedback.current

/** The app's haptic vocabulary, each a named [HapticFeedbackType]. */
object FalconHaptics {
    /** A plain tap on a control. */
    fun tap(haptics: HapticFeedback) = haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)

    /** Something done and saved. */
    fun success(haptics: HapticFeedback) = haptics.performHapticFeedback(HapticFeedbackType.Confirm)

    /** Something refused or failed. */
    fun warning(haptics: HapticFeedback) = haptics.performHapticFeedback(HapticFeedbackType.Reject)

    /** A primary action started. */
    fun action(haptics: HapticFeedback) = haptics.performHapticFeedback(HapticFeedbackType.ContextClick)

    fun longPress(haptics: HapticFeedback) = haptics.performHapticFeedback(HapticFeedbackType.LongPress)

    /** One step of a slider or index. */
    fun tick(haptics: HapticFeedback) = haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)

    /** A drag crossed the point where letting go acts. */
    fun threshold(haptics: HapticFeedback) =
        haptics.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)

    /** The selection moved. */
    fun selection(haptics: HapticFeedback) = haptics.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
}

/** The lightest tap, for chips and small toggles. */
fun HapticFeedback.softTap() = performHapticFeedback(HapticFeedbackType.KeyboardTap)
