package org.lorvavex.app.ui.media

import android.content.Context
import java.io.File
import org.lorvavex.app.data.MediaItem

// Open the system share sheet for the media file.
private fun shareMediaFile(context: Context, item: MediaItem, file: File): Int? =
    shareFile(context, file, item.filename)
