package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.chat.bubbleText

/**
 * Section label plus about text clamped to three lines, with a "more" link that calls onToggle.
 */
@Composable
private fun AboutBlock(about: String, open: Boolean, onToggle: () -> Unit) {
    val c = Falcon.colors
    val linkText = if (c.isDark) c.chatsGoldStrong else c.chatsGoldText
    val annotated = bubbleText(
        text = about, failed = false, linkTag = "about", linkColor = linkText, bold = false,
    )
    // Set when the collapsed text does not fit, so the "more" link is shown.
    var overflow by remember(about) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(start = 18.dp, top = 10.dp, end = 14.dp, bottom = 12.dp)) {
        Text(
            stringResource(R.string.chinfo_about_label),
            color = c.textSecondary,
            maxLines = 1,
            style = FalconType.footnote.copy(fontSize = 13.sp),
        )
        Spacer(Modifier.height(2.dp))
        // onTextLayout updates the flag only while collapsed. With unlimited lines
        // hasVisualOverflow would read false and hide the link, so the flag keeps its last
        // collapsed value.
        Text(
            text = annotated,
            modifier = Modifier.testTag("channel.about"),
            color = c.textPrimary,
            maxLines = if (open) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { r -> if (!open) overflow = r.hasVisualOverflow },
            style = FalconType.callout.copy(lineHeight = 21.sp),
        )
        // The link shows only while collapsed and clipped. Once opened, this block offers no way
        // back to three lines.
        if (overflow && !open) {
            // The null indication passed to clickable below means no press ripple.
            val src = remember { MutableInteractionSource() }
            Text(
                stringResource(R.string.chinfo_about_more),
                modifier = Modifier.clickable(src, null, role = Role.Button, onClick = onToggle).padding(vertical = 2.dp)
                    .testTag("channel.about.more"),
                color = linkText,
                style = FalconType.callout.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}
