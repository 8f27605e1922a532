package org.lorvavex.app.ui.media

import android.content.Context
import java.io.File
import org.lorvavex.app.data.MediaItem

// Save one media file to the photo library.
private suspend fun saveFileToPhotos(context: Context, item: MediaItem, file: File): Int =
    saveToPhotos(context, file, item.isClip)
