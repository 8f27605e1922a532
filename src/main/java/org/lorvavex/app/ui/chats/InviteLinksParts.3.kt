package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.removePrefix
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.shrink

/**
 * The link's address field: monospace, centered and middle-ellipsized to fit. When
 * [moreTag] is non-null a "more" button offering [actions] is overlaid at the end;
 * the translucent fill still spans the whole width, with horizontal padding keeping
 * the address clear of that button.
 */
@Composable
fun LinkField(
    url: String, tag: String, moreTag: String?, actions: List<LinkAction>,
    onAction: (LinkAction) -> Unit, dim: Boolean = false,
) {
    val colors = Falcon.colors
    // Drop the scheme and render the text scale-to-fit: one line, scaled down to
    // the field instead of cut off, with only the longest links ever ellipsized.
    // Centered in the field; when the URL still doesn't fit, its middle is ellipsized.
    Box(Modifier.fillMaxWidth()) {
        Text(url.removePrefix("https://"),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.chatBarBackground.copy(alpha = 0.6f))
                // Reserve room for the ⋮ button only when it has actions to offer.
                .padding(
                    horizontal = if (moreTag != null && actions.isNotEmpty()) 44.dp else 14.dp,
                    vertical = 13.dp,
                )
                .testTag(tag),
            color = if (dim) colors.textTertiary else colors.textPrimary,
            style = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Monospace),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
            autoSize = shrink(15.sp, 0.7f),
        )
        // Declared after the Text, so it draws over the field's end and receives touches there
        // first.
        if (moreTag != null) Box(Modifier.align(Alignment.CenterEnd)) {
            MoreButton(moreTag, actions, onAction)
        }
    }
}
