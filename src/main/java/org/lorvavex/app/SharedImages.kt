/*
 * Groups a list of MediaItem, an index into that list and a ViewerGuard into one value with
 * data-class equality.
 */
package org.lorvavex.app

internal data class SharedImages(
    val list: List<org.lorvavex.app.data.MediaItem>,
    val index: Int,
    val guard: org.lorvavex.app.data.ViewerGuard,
)
