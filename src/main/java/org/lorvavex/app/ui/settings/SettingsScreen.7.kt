package org.lorvavex.app.ui.settings

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.shrink
import org.lorvavex.app.ui.common.pressAlpha

@Composable
private fun MyLinkRow(address: String, copied: Boolean, onClick: () -> Unit) {
    val c = Falcon.colors
    // One interaction source feeds both clickable and pressAlpha; with the indication set to null,
    // the alpha change is the only press feedback.
    val src = remember { MutableInteractionSource() }
    CapFontScale(1.94f) {
        Row(
            Modifier.fillMaxWidth().clickable(src, null, onClick = onClick).pressAlpha(src)
                .testTag("profile.myLink").defaultMinSize(minHeight = 52.dp)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(c.accent),
                contentAlignment = Alignment.Center,
            ) {
                // This and the title crossfade are keyed on the same copied flag with the same 150
                // ms tween, so the icon and the label switch together.
                Crossfade(targetState = copied, animationSpec = tween(150), label = "linkIcon") { done ->
                    Icon(
                        if (done) Icons.Rounded.Check else Icons.Outlined.Link, contentDescription = null,
                        modifier = Modifier.size(17.dp), tint = c.onAccent)
                }
            }
            // Weight 1 gives the text column only the width left after the icon, so long text
            // ellipsizes instead of pushing the row wider.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Crossfade(targetState = copied, animationSpec = tween(150), label = "linkTitle") { done ->
                    Text(
                        stringResource(if (done) R.string.settings_link_copied else R.string.settings_my_link),
                        style = TextStyle(fontSize = 16.sp, lineHeight = 20.sp), color = c.textPrimary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The address stays on one line; autoSize shrinks it before the ellipsis cuts it.
                Text(
                    address,
                    style = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 16.sp),
                    color = c.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    autoSize = 13.sp.shrink(0.77f))
            }
        }
    }
}
