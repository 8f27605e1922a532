package org.lorvavex.app.ui.stories.editor

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.lorvavex.app.media.StoryPhotoComposer
import org.lorvavex.app.ui.stories.camera.StoryShot

/** The editing canvas for a photo shot, decoded upright as a bitmap; null for other shots. */
internal fun storyFrame(shot: StoryShot): ImageBitmap? {
    // Non-photo shots return null before any file is decoded.
    val file = (shot as? StoryShot.Photo)?.file ?: return null
    // A failed decode also returns null, matching the non-photo case.
    return StoryPhotoComposer.decodeUpright(file, 1440)
        ?.asImageBitmap()
}
