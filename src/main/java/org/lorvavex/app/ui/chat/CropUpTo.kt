package org.lorvavex.app.ui.chat

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.ScaleFactor

/** [ContentScale] with a uniform scale computed by [MediaBox.scale] from [minVisible] and [maxScale]. */
class CropUpTo(
    private val minVisible: Float = 0.75f,
    private val maxScale: Float = Float.POSITIVE_INFINITY,
) : ContentScale {
    override fun computeScaleFactor(
        srcSize: Size,
        dstSize: Size,
    ): ScaleFactor {
        val scale =
            MediaBox.scale(
                sw = srcSize.width,
                sh = srcSize.height,
                dw = dstSize.width,
                dh = dstSize.height,
                minVisible = minVisible,
                maxScale = maxScale,
            )
        // The same factor on both axes keeps the media's aspect ratio.
        return ScaleFactor(scale, scale)
    }

    /** Structural, so a fresh instance per recomposition compares equal. */
    override fun equals(other: Any?): Boolean =
        other is CropUpTo && other.minVisible == minVisible && other.maxScale == maxScale

    /**
     * Hashes the same two fields that equals compares, so equal instances hash alike.
     */
    override fun hashCode(): Int = 31 * minVisible.hashCode() + maxScale.hashCode()
}
