/*
 * Uploads a picked video as the user's avatar, together with a poster frame taken from it. The
 * video is copied into the cache and MediaPrep makes the poster, then both files go to the API.
 * The returned user updates the app and screen state, after which the temporary files are deleted
 * and the uploading flag is cleared.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.media.MediaPrep
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

internal suspend fun uploadVideoAvatar(
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    app: AppContainer,
    haptics: HapticFeedback,
    me: MutableState<User?>,
) {
    val video = copyToCache(context, uri)
    val poster = MediaPrep.videoThumbnail(context, uri)
    // Either file may exist alone, so whichever was made is deleted before giving up.
    if (video == null || poster == null) {
        runCatching {
            video?.delete()
            poster?.delete()
        }
        uploading.value = false
        Notices.show(context.getString(R.string.edit_profile_photo_failed))
        return
    }
    runCatching { app.api.uploadAvatarVideo(video, poster) }
        .onSuccess {
            // The returned user is stored in both places so the new avatar shows at once.
            app.updateMe(it)
            me.value = it
            FalconHaptics.success(haptics)
        }
        .onFailure { Notices.show(it.explain(context.getString(R.string.edit_profile_photo_failed))) }
    // Clean up the cached files; failures here are ignored.
    runCatching {
        video.delete()
        poster.delete()
    }
    // Reached after both success and failure of the upload, so the screen stops showing progress.
    uploading.value = false
}

/** Copies the picked video into the cache so it can be sent as a file; null when it can't be read. */
private suspend fun copyToCache(context: Context, uri: Uri): java.io.File? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    runCatching {
        // The millisecond timestamp keeps names apart from earlier uploads.
        val file = java.io.File(context.cacheDir, "avatar-video-${System.currentTimeMillis()}.mp4")
        context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        file
    }.getOrNull()
}
