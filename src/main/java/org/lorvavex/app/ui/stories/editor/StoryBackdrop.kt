package org.lorvavex.app.ui.stories.editor

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.lorvavex.app.media.StoryBlur

/** Small, heavily blurred copy of the source image used as backdrop; null if that fails. */
internal fun storyBackdrop(source: ImageBitmap): ImageBitmap? = runCatching {
    // A filtered downscale to 90x160 keeps the blur small; any exception here or in the blur
    // yields null.
    val scaled = Bitmap.createScaledBitmap(
        source.asAndroidBitmap(),
        90,
        160,
        true
    )
    StoryBlur.blur(scaled, 8).asImageBitmap()
}.getOrNull()
