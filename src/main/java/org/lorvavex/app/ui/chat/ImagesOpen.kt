package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.ViewerGuard

// Lista de imágenes abierta en el visor, con el índice actual y su guard
data class ImagesOpen(val list: List<MediaItem>, val index: Int, val guard: ViewerGuard)
