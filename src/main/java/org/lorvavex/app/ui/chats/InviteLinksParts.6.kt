package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.OtherAdmin
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.pressAlpha

/** A "+" row that creates a new invite link; dimmed and not clickable when [enabled] is false. */
@Composable
fun CreateLinkRow(enabled: Boolean, tag: String, onClick: () -> Unit) {
    val colors = Falcon.colors
    // The same interaction source drives both clickable and pressAlpha; indication is null, so
    // pressAlpha gives the only press feedback.
    val ix = remember { MutableInteractionSource() }
    val haptics = rememberHaptics()
    CapFontScale(1.65f) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = ix, indication = null, enabled = enabled, role = Role.Button, onClick = remember(haptics, onClick) {
                    {
                        // The haptic tap fires before onClick, and the lambda is remembered on
                        // haptics and onClick so it is rebuilt only when one of them changes.
                        FalconHaptics.tap(haptics)
                        onClick()
                    }
                })
                .pressAlpha(ix)
                .alpha(if (enabled) 1f else 0.45f)
                .heightIn(min = 52.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .testTag(tag),
        ) {
            // Plus glyph in a centered icon box.
            Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                Text(text = "+", color = colors.chatsGold, style = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Light))
            }
            Spacer(Modifier.width(12.dp))
            Text(text = stringResource(R.string.links_create), color = colors.chatsGold, style = FalconType.callout.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium))
        }
    }
}

/** One other admin's row; tapping it calls [onOpen]. */
@Composable
fun OtherAdminRow(other: OtherAdmin, onOpen: () -> Unit) {
    val colors = Falcon.colors
    // Remembered so the press state survives recomposition; the content composable gets it to wire
    // up press feedback.
    val ix = remember { MutableInteractionSource() }
    val haptics = rememberHaptics()
    val admin = other.admin
    // Uses the same 1.65 font-scale cap as CreateLinkRow, so both kinds of rows scale text alike.
    CapFontScale(1.65f) {
        OtherAdminRowContent(ix, haptics, onOpen, admin, colors, other)
    }
}
