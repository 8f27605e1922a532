/*
 * Renders one shared media row as a clickable title with a divider under it. The row picks the
 * message's first media item, its first link, or both. It labels the row from them, and a click
 * passes them to openSharedMedia along with the shared opening state and the uri handler.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.FalconColors

/** One row of the shared media list. */
internal class SharedMediaItemContent(
    private val items: List<Message>,
    private val colors: FalconColors,
    private val uriHandler: UriHandler,
    private val tab: MutableIntState,
    private val opening: MutableState<MediaItem?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        val link = message.content?.let(::firstLink)
        // On tab 2, a message with a link opens that link instead of its first media item; other
        // tabs keep the media item.
        val document = message.media.firstOrNull().takeIf {
            tab.intValue != 2 || link == null
        }
        // The title falls back from the document's filename, to non-blank message text, to the
        // generic attachment string.
        val title = document?.filename
            ?: message.content?.takeIf(String::isNotBlank)
            ?: stringResource(R.string.chat_attachment)
        // The click lambda is rebuilt only when the target, scope or handler changes, so it stays
        // stable across recompositions.
        val open: () -> Unit = remember(document, link, scope, uriHandler) {
            { openSharedMedia(document, link, opening, scope, uriHandler) }
        }

        Text(
            title,
            Modifier
                .fillMaxWidth()
                .clickable(document != null || link != null, onClick = open)
                .padding(16.dp),
            colors.textPrimary,
            style = TextStyle(fontSize = 15.sp)
        )
        HorizontalDivider(thickness = 0.5.dp, color = colors.border)
    }
}
