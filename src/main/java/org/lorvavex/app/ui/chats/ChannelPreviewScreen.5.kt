package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.chat.bubbleText

/**
 * The caller owns open. This composable calls onToggle only from the "more" link and has no
 * control to collapse.
 */
@Composable
private fun PreviewAbout(about: String, open: Boolean, onToggle: () -> Unit) {
    val c = Falcon.colors
    // Dark themes take the strong gold. The same colour is passed to bubbleText as cta and used
    // for "more".
    val gold = if (c.isDark) c.chatsGoldStrong else c.chatsGoldText
    val annotated = bubbleText(about, highlight = false, query = "about", cta = gold, false)
    // Reset whenever the about text changes.
    var overflows by remember(about) { mutableStateOf(false) }
    // overflows is updated only from collapsed layouts, so while open it keeps the two-line
    // result.
    Column(
        Modifier.fillMaxWidth().padding(start = 22.dp, top = 2.dp, end = 22.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // About text, clipped to two lines until opened.
        Text(
            annotated,
            modifier = Modifier.testTag("preview.about"),
            color = c.textPrimary.copy(alpha = 0.86f),
            overflow = TextOverflow.Ellipsis,
            maxLines = if (open) 8 else 2,
            onTextLayout = { if (!open) overflows = it.hasVisualOverflow },
            style = FalconType.subheadline,
        )
        // The "more" link shows only while the collapsed text overflows.
        if (overflows && !open) {
            // Tapping "more" draws no ripple because indication is null. The source is recreated
            // each time the link re-enters composition.
            val expand = remember { MutableInteractionSource() }
            Text(
                stringResource(R.string.chinfo_about_more),
                color = gold,
                style = FalconType.subheadline.copy(fontWeight = FontWeight.Medium),
                modifier = Modifier.clickable(
                    interactionSource = expand,
                    indication = null,
                    role = Role.Button,
                    onClick = onToggle,
                ).padding(vertical = 2.dp),
            )
        }
    }
}
