package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.ui.common.LinkRouter

/**
 * Открытие элемента: файл передаётся в [opening]; иначе ссылка открывается через LinkRouter.
 */
private class MediaOpenAction(
    private val file: MediaItem?,
    private val link: String?,
    private val opening: MutableState<MediaItem?>,
    private val scope: LazyItemScope,
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        // A file takes precedence over a link; with both null the call does nothing.
        if (file != null) {
            opening.value = file
            return
        }
        if (link != null) {
            LinkRouter.open(link, OpenUriCallback(scope, uriHandler))
        }
    }
}

/** Opens a shared [file] in the viewer through [opening], or else the [link]. */
internal fun openSharedMedia(
    file: MediaItem?,
    link: String?,
    opening: MutableState<MediaItem?>,
    scope: LazyItemScope,
    uriHandler: UriHandler,
) = MediaOpenAction(file, link, opening, scope, uriHandler).invoke()
