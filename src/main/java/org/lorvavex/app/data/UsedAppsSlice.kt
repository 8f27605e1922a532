package org.lorvavex.app.data

/**
 * The visible part of the "Recently used" list, with flags for the
 * show-more / show-less controls.
 */
data class UsedAppsSlice<T>(
    val shown: List<T>,
    val showMore: Boolean,
    val showLess: Boolean,
)
