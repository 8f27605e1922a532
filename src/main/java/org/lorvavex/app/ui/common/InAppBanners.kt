/*
 * Single app-wide banner slot: show replaces the current item, hide empties it.
 */
package org.lorvavex.app.ui.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Текущий in-app баннер (плашка сверху).
 */
object InAppBanners {
    private val _current = MutableStateFlow<InAppItem?>(null)
    /**
     * Read-only view; null means no banner.
     */
    val current = _current.asStateFlow()

    fun show(item: InAppItem) { _current.value = item }
    fun hide() { _current.value = null }
}
