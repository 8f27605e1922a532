package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex
import org.lorvavex.app.R
import org.lorvavex.app.data.ReplyPreview
import org.lorvavex.app.data.UserLink
import org.lorvavex.app.data.UserLinks

// Appends [text], turning each @username into a clickable link that opens the user.
private fun AnnotatedString.Builder.appendWithMentions(text: String, color: Color) {
    if (text.isEmpty()) return
    // The lookbehind skips an @ that follows a word character or another @, so "a@bc" or "@@bc"
    // gives no link. The name is 2 to 32 letters, digits or underscores.
    val r = Regex("""(?<![\w@])@([A-Za-z0-9_]{2,32})""")
    var last = 0
    r.findAll(text).forEach { m ->
        append(text.substring(last, m.range.first))
        val username = m.groupValues[1]
        // The link covers m.value, which includes the leading @, while the tag and opened user use
        // the name without it.
        withLink(
            LinkAnnotation.Clickable(
                tag = "mention:$username",
                linkInteractionListener = { UserLinks.open(UserLink(username)) },
                styles = TextLinkStyles(
                    SpanStyle(color = color, fontWeight = FontWeight.SemiBold)
                )
            )
        ) { append(m.value) }
        // The match range is inclusive, so a match at 3..8 resumes plain text at index 9.
        last = m.range.last + 1
    }
    // Appends the trailing plain text, which is the whole string when nothing matched.
    append(text.substring(last))
}

/** `true` if [text] contains a link, as detected by [TextLinks]. */
fun containsLink(text: String): Boolean = TextLinks.contains(text)

@Composable
private fun ReplyPreviewBlock(
    reply: ReplyPreview,
    mine: Boolean
) {
    val colors = bubbleColors()
    // When sender is null, nameColor receives null for both arguments.
    val author = nameColor(reply.sender?.nameColor, reply.sender?.id)
    // Outgoing replies tint the stripe from the bubble's own text colour; incoming ones use the
    // author's colour.
    val stripe = if (mine) colors.outgoingText.copy(alpha = 0.7f) else author

    // Min intrinsic height lets the accent bar stretch to the block's full height.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (mine) colors.outgoingText.copy(alpha = 0.12f)
                else author.copy(alpha = 0.10f)
            )
            .padding(vertical = 4.dp)
            .padding(end = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(stripe)
        )
        Column(
            Modifier,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = reply.sender?.displayName.orEmpty(),
                color = if (mine) colors.outgoingText.copy(alpha = 0.9f) else author,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp
                )
            )
            // Shows content first, then the quote, then the attachment label when both are null.
            Text(
                text = reply.content ?: reply.quote ?: stringResource(R.string.chat_attachment),
                color = if (mine) colors.outgoingText.copy(alpha = 0.75f)
                else colors.incomingSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    fontSize = 13.sp
                )
            )
        }
    }
}
