/*
 * Saves media to the gallery, then shows the outcome as a notice.
 */
package org.lorvavex.app.ui.chat

import android.content.Context
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.media.saveMediaToGallery

/**
 * The saver's result is a string resource id, resolved before display.
 */
internal suspend fun saveMedia(context: Context, app: AppContainer, savable: List<MediaItem>) =
    Notices.show(context.getString(saveMediaToGallery(context, app.files, savable)))
