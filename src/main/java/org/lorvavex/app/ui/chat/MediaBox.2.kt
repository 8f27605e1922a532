package org.lorvavex.app.ui.chat

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo

/** Feed height in dp: window height minus the system bars and the fixed surrounding chrome. */
@Composable
fun feedHeightDp(): Float {
    val density = LocalDensity.current
    val windowHeightPx = LocalWindowInfo.current.containerSize.height
    // Before the window is measured the container height is 0, so fall back to the configuration's
    // screen height.
    val windowDp =
        if (windowHeightPx > 0) windowHeightPx / density.density
        else LocalConfiguration.current.screenHeightDp.toFloat()
    val barsDp = (WindowInsets.statusBars.getTop(density) + WindowInsets.navigationBars.getBottom(density)) / density.density
    return feedHeightFor(windowDp, barsDp)
}

/**
 * For example 800 - 48 - 124 gives 628. Nothing clamps the result, so a small window can make it
 * negative.
 */
fun feedHeightFor(windowDp: Float, barsDp: Float): Float = windowDp - barsDp - FEED_CHROME_DP

private const val FEED_CHROME_DP = 124f
