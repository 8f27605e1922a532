package org.lorvavex.app.ui.stories.camera

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.File
import org.lorvavex.app.media.StoryPhotoComposer

/** Decodes captured frames upright (EXIF applied), optionally mirrored as the front camera shows them. */
object StoryShotDecoder {
    fun upright(file: File, maxEdge: Int): Bitmap? = StoryPhotoComposer.decodeUpright(file, maxEdge)

    fun uprightMirrored(file: File, maxEdge: Int): Bitmap? {
        val upright = upright(file, maxEdge) ?: return null
        val mirrored = Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, Matrix().apply { preScale(-1f, 1f) }, true)
        if (mirrored !== upright) upright.recycle()
        return mirrored
    }
}
