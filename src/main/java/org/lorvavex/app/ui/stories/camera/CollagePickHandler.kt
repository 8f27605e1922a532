/*
 * Turns one picked gallery item into story content: the item is copied into an app file, the busy
 * flag is cleared, and the result either fills a collage frame through placeInCollage or becomes a
 * StoryShot passed to onShot. Each failed copy shows a failure note through say, and rebinds the
 * camera only while camera permission is granted.
 */
package org.lorvavex.app.ui.stories.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.R
import org.lorvavex.app.media.StoryPhotoComposer
import org.lorvavex.app.media.StoryVideoComposer

private class CollagePickHandler(
    private val forCollage: StoryCollageLayout?,
    private val context: Context,
    private val uri: Uri,
    private val controller: StoryCameraController,
    private val round: Int,
    private val onShot: (StoryShot) -> Unit,
    private val busy: MutableState<Boolean>,
    private val note: MutableState<String?>,
    private val cameraGranted: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val collagePieces: MutableState<List<Bitmap?>>,
    private val collageBusy: MutableState<Boolean>,
    private val haptics: HapticFeedback,
    private val collageRound: MutableIntState,
    private val collage: MutableState<StoryCollageLayout?>,
) {
    suspend operator fun invoke() {
        // A pick for a collage frame is always copied as a photo and
        // placed into that frame instead of becoming a shot.
        if (forCollage != null) {
            // A null result means the copy failed, and that case is handled below rather than
            // thrown.
            val photo = StoryPhotoComposer.copyFromGallery(context, uri)
            // Cleared before branching, so both the failure path and placeInCollage run with busy
            // already off.
            busy.value = false
            if (photo == null) {
                say(note, context.getString(R.string.stories_camera_file_failed))
                if (cameraGranted.value) controller.bind()
            } else {
                placeInCollage(
                    controller = controller,
                    scope = scope,
                    collagePieces = collagePieces,
                    collageBusy = collageBusy,
                    cameraGranted = cameraGranted,
                    context = context,
                    haptics = haptics,
                    onShot = onShot,
                    collageRound = collageRound,
                    collage = collage,
                    note = note,
                    busy = busy,
                    file = photo,
                    layout = forCollage,
                    source = StoryCollageSource.Library,
                    round = round,
                    keepAfter = true,
                )
            }
            // Returning here stops a collage pick from also reaching onShot.
            return
        }
        // A missing MIME type becomes an empty string, which does not start with "video/", so such
        // items take the photo path.
        val type = context.contentResolver.getType(uri).orEmpty()
        val shot = if (type.startsWith("video/")) {
            val video = StoryVideoComposer.copyFromGallery(context, uri)
            if (video == null) {
                null
            } else {
                // The duration is read from the copied file, not from the original uri.
                val length = StoryVideoComposer.sourceSeconds(context, Uri.fromFile(video))
                // When no duration can be read, 60.0 seconds is used, so an unreadable clip
                // becomes Video(file, 60.0).
                StoryShot.Video(video, length ?: 60.0)
            }
        } else {
            val photo = StoryPhotoComposer.copyFromGallery(context, uri)
            photo?.let { StoryShot.Photo(it) }
        }
        // Cleared for success and failure alike, before the result is checked.
        busy.value = false
        if (shot == null) {
            say(note, context.getString(R.string.stories_camera_file_failed))
            if (cameraGranted.value) controller.bind()
            // Stops here so onShot never receives a failed pick.
            return
        }
        onShot(shot)
    }
}
