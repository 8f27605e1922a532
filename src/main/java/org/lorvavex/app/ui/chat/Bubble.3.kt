package org.lorvavex.app.ui.chat

import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.LinkRouter

// Built bubble texts, keyed by everything that affects their markup.
private val markupCache = android.util.LruCache<String, AnnotatedString>(3000)

/** Reply icon shown while swiping; it grows with the progress and takes the accent tint once the swipe is complete. */
@Composable
private fun ReplyHintRight(progress: Float, modifier: Modifier = Modifier) {
    val c = Falcon.colors
    Box(
        modifier
            .padding(start = 2.dp)
            .then(Modifier.scale(0.75f + 0.25f * progress))
            .clip(CircleShape)
            .background(c.surfaceTertiary)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null, modifier = Modifier.size(15.dp),
            tint = if (progress >= 1f) c.accentLight else c.textTertiary)
    }
}

@Composable
private fun ReplyHintLeft(progress: Float, modifier: Modifier = Modifier) {
    val c = Falcon.colors
    Box(
        modifier
            .padding(end = 6.dp)
            .then(Modifier.scale(0.6f + 0.4f * progress))
            .size(28.dp)
            .clip(CircleShape)
            .background(if (progress >= 1f) c.accent else c.surfaceTertiary),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null, modifier = Modifier.size(12.dp),
            tint = if (progress >= 1f) Color.White else c.textTertiary)
    }
}

/** Bubble text with every found URL turned into a tappable link and mentions highlighted.
 *  Links are opened through [LinkRouter]. The result is remembered per composition and also
 *  kept in [markupCache], so the markup is built once per distinct input.
 */
@Composable
fun bubbleText(text: String, mine: Boolean, token: String, linkColor: Color, underline: Boolean = true): AnnotatedString {
    // Read outside remember, because a composition local can only be read in composable scope.
    val uriHandler = LocalUriHandler.current
    return remember(text, mine, token, linkColor, underline) {
        // The key joins every remember input, so a cache hit matches what would be built here.
        // Entries are counted one each, up to 3000.
        markupCache.get("$token|$mine|${linkColor.value}|$underline|$text") ?: buildAnnotatedString {
            var last = 0
            for (link in TextLinks.find(text)) {
                // The shown text stays as typed, while the annotation opens link.url.
                val raw = text.substring(link.start, link.end)
                // Plain text before the link, with mentions highlighted.
                appendWithMentions(text.substring(last, link.start), linkColor)
                val url = link.url
                withLink(
                    LinkAnnotation.Url(
                        url,
                        TextLinkStyles(SpanStyle(color = linkColor, textDecoration = if (underline) TextDecoration.Underline else null)),
                    ) { LinkRouter.open(url) { runCatching { uriHandler.openUri(it) } } },
                ) { append(raw) }
                // Moving past each link needs TextLinks.find to give ranges that are ascending and
                // do not overlap; otherwise substring(last, link.start) throws.
                last = link.end
            }
            // Appends the text after the last link, or the whole text when no link is found.
            appendWithMentions(text.substring(last), linkColor)
        }.also { markupCache.put("$token|$mine|${linkColor.value}|$underline|$text", it) }
    }
}
