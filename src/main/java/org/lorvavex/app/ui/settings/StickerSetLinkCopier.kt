/*
 * Puts a sticker set's share link, built from the pack slug, on the Compose clipboard as plain
 * text labelled link.
 */
package org.lorvavex.app.ui.settings

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import org.lorvavex.app.data.StickerSetInfo
import org.lorvavex.app.data.stickerSetUrl

internal class StickerSetLinkCopier(
    private val clipboard: Clipboard,
    private val pack: StickerSetInfo,
) {
    /**
     * This suspends because setClipEntry is a suspend call, so it must run inside a coroutine.
     */
    suspend fun copy() {
        clipboard.setClipEntry(
            ClipEntry(
                ClipData.newPlainText("link", stickerSetUrl(pack.slug)),
            ),
        )
    }
}
