package org.lorvavex.app.media

import android.graphics.ColorMatrix

/** The canvas ColorMatrix for a dial set: saturation, then contrast, then
 *  brightness (contrast pivots at mid-grey). */
fun storyColorMatrix(adjust: StoryAdjust): ColorMatrix {
    val matrix = ColorMatrix()
    matrix.setSaturation(adjust.saturation)
    val c = adjust.contrast
    // Offsetting by (1 - c) * 127.5 keeps mid-grey fixed: 127.5 * c + (1 - c) * 127.5 = 127.5.
    // With c = 2, 200 becomes 272.5.
    val translate = (1f - c) * 127.5f
    // postConcat runs this step after the saturation already set.
    matrix.postConcat(
        ColorMatrix(
            floatArrayOf(
                c, 0f, 0f, 0f, translate,
                0f, c, 0f, 0f, translate,
                0f, 0f, c, 0f, translate,
                0f, 0f, 0f, 1f, 0f
            )
        )
    )
    // Brightness is in 0..1 channel units, so 0.1 adds 25.5 to each of R, G and B.
    val offset = adjust.brightness * 255f
    matrix.postConcat(
        ColorMatrix(
            floatArrayOf(
                1f, 0f, 0f, 0f, offset,
                0f, 1f, 0f, 0f, offset,
                0f, 0f, 1f, 0f, offset,
                0f, 0f, 0f, 1f, 0f
            )
        )
    )
    return matrix
}
