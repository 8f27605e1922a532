package org.lorvavex.app.media

/**
 * Transform state of the avatar cropper. The source image is fixed;
 * the user turns, mirrors, zooms and pans beneath a fixed round viewport.
 *
 * [quarterTurns] counts quarter rotations (normalised to 0..3 by
 * AvatarCropMath.clamp).
 * [mirrored] flips HORIZONTALLY (about the Y axis). Mirror is tracked
 * separately from the turns; the composite applies the mirror first, then
 * the turns.
 *
 * [zoom] is a factor applied over the base scale where the turned source
 * exactly covers the window, so zoom 1 shows no gaps and the floor never
 * shrinks below that.
 *
 * [offsetX]/[offsetY] are pan offsets, in VIEW pixels, about the window
 * centre.
 */
data class AvatarCropState(
    val quarterTurns: Int = 0,
    val mirrored: Boolean = false,
    val zoom: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
)
