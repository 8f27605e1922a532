package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.pressAlpha

/**
 * Tappable row with a leading icon, a title and a trailing arrow. The subtitle and the count badge
 * appear only when they are non-null, so a count of 0 still shows a "0" badge.
 */
@Composable
private fun AdminRow(
    title: String,
    tag: String,
    icon: ImageVector,
    onClick: () -> Unit,
    subtitle: String? = null,
    count: Int? = null,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // This source is shared by clickable and pressAlpha, so the fade tracks the same presses. The
    // default indication is turned off, which makes pressAlpha the only press feedback.
    val src = remember { MutableInteractionSource() }
    // Because clickable comes before heightIn and padding, the whole row of at least 48dp, padding
    // included, takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = src,
                indication = null,
                role = Role.Button,
                onClick = {
                    FalconHaptics.tap(haptics)
                    onClick()
                },
            )
            .pressAlpha(src)
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp, vertical = 5.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(c.tintedGold)
                .border(1.dp, c.chatsGold.copy(alpha = 0.4f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative; the row is announced through its button role and its title
            // text.
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = c.chatsGold)
        }
        Spacer(Modifier.width(14.dp))
        // The weighted title is measured after the unweighted subtitle, badge and arrow, so a long
        // title is ellipsized and those trailing items stay visible.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = c.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = FalconType.callout.copy(fontSize = 16.sp),
        )
        if (subtitle != null) {
            Text(subtitle, color = c.textSecondary, maxLines = 1, style = FalconType.subheadline)
            Spacer(Modifier.width(6.dp))
        }
        if (count != null) {
            // Pill-shaped count badge
            Text(
                count.toString(),
                modifier = Modifier
                    .clip(CircleShape)
                    .background(c.accentGradient)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = c.onAccent,
                maxLines = 1,
                style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
            )
            Spacer(Modifier.width(6.dp))
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = c.chatsGold,
        )
    }
}

@Composable
private fun LatestPostCard(
    chat: Chat,
    post: Message,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    val ctx = LocalContext.current
    val haptics = rememberHaptics()
    val src = remember { MutableInteractionSource() }
    val latestA11y = stringResource(R.string.chinfo_latest_a11y)
    CapFontScale(1.24f) {
        LatestPostCardContent(modifier, src, latestA11y, haptics, onClick, chat, post, ctx, c)
    }
}
