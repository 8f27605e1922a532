package org.lorvavex.app.ui.miniapp

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.lorvavex.app.miniapp.MiniAppSession

// Swiping up expands the sheet; swiping down collapses an expanded compact launch on wide screens, otherwise closes it.
internal fun settleMiniAppSheetDrag(
    density: Density,
    miniApp: MiniAppSession,
    screenWidthDp: Int,
    dragDp: MutableFloatState,
) {
    // Converting to dp keeps the thresholds the same on every screen density.
    val drag = with(density) { dragDp.floatValue.toDp() }
    // Reset before acting, so the next drag starts from zero.
    dragDp.floatValue = 0f
    // Upward drags shorter than 48dp and downward drags of 96dp or less change nothing.
    when {
        drag < (-48).dp -> miniApp.setModeByUser("expanded")
        drag > 96.dp &&
            miniApp.mode == "expanded" &&
            screenWidthDp >= 380 &&
            miniApp.launch.launchMode == "compact" -> miniApp.setModeByUser("compact")
        drag > 96.dp -> miniApp.requestClose()
    }
}
