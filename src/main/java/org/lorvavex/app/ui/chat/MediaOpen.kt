package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.ProtectedIn

/** A media item and the protection it was sent under. */
data class MediaOpen(val item: MediaItem, val protectedIn: ProtectedIn?)
