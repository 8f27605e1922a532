/*
 * A sealed set of avatar steps, so a `when` over them can cover every case; only Crop carries
 * data, a Bitmap.
 */
package org.lorvavex.app.ui.common

import android.graphics.Bitmap

sealed interface AvatarStep {
    data object Sheet : AvatarStep
    data object Loading : AvatarStep
    data class Crop(val bitmap: Bitmap) : AvatarStep
    data object Emoji : AvatarStep
}
