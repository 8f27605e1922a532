package org.lorvavex.app.media

/**
 * EXIF orientation codes as plain constants; they equal
 * ExifInterface.ORIENTATION_*.
 */
object ExifCodes {
    /**
     * AvatarCropMath.exifFix treats this like any unlisted code: no rotation or mirror.
     */
    const val NORMAL = 1

    const val FLIP_HORIZONTAL = 2

    const val ROTATE_180 = 3

    const val FLIP_VERTICAL = 4

    const val TRANSPOSE = 5

    const val ROTATE_90 = 6

    const val TRANSVERSE = 7

    const val ROTATE_270 = 8
}
