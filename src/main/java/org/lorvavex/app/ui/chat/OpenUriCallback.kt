/*
 * Adapts a URI handler into a string callback that link routing can call.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.platform.UriHandler

/**
 * Открывает ссылку через [uriHandler]; ошибку открытия глушит [runCatching].
 */
internal class OpenUriCallback(
    private val scope: LazyItemScope,
    private val uriHandler: UriHandler,
) : (String) -> Unit {
    override fun invoke(link: String) {
        // Returns nothing either way, so callers cannot tell whether the link opened.
        runCatching { uriHandler.openUri(link) }
    }
}
