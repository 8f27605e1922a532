package org.lorvavex.app.media

import kotlin.math.min

/** Where the story camera puts its 9:16 preview and controls, in dp. */
data class StoryCameraLayout(
    val previewWidth: Float,
    val previewHeight: Float,
    /** Top of the overlay buttons, below the status bar. */
    val topPadding: Float,
    /** Bottom padding of the shutter row, above the navigation bar. */
    val controlsBottom: Float,
    val cornerRadius: Float,
    /** True when the preview leaves no room below it and the controls sit over the picture. */
    val controlsInBar: Boolean,
)

private const val CONTROLS = 132f

/** The widest 9:16 preview that fits; the shutter row goes under it when there is room. */
fun storyCameraLayout(maxWidth: Float, maxHeight: Float, statusTop: Float, navBottom: Float): StoryCameraLayout {
    val width = min(maxWidth, maxHeight * 9f / 16f)
    val height = width * 16f / 9f
    val below = maxHeight - height - navBottom
    return StoryCameraLayout(
        previewWidth = width,
        previewHeight = height,
        topPadding = statusTop + 10f,
        controlsBottom = navBottom + 18f,
        cornerRadius = 22f,
        controlsInBar = below < CONTROLS,
    )
}
