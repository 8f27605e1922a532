package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.PillStyle

// This file shows part of the invite links screen: a pair of copy and share
// buttons in a row, and a small round badge that shows whether a link works.

@Composable
fun LinkCapsules(copyTag: String, shareTag: String, onCopy: () -> Unit, onShare: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Both buttons have weight 1f, so they split the width left after the 10 dp gap. A 300 dp
        // row gives 145 dp each.
        GoldPillButton(
            text = stringResource(R.string.links_copy),
            onClick = onCopy,
            style = PillStyle.Filled,
            modifier = (Modifier).weight(1f).then(Modifier.testTag(copyTag)),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp),
        )
        GoldPillButton(
            text = stringResource(R.string.links_share),
            onClick = onShare,
            style = PillStyle.Outline,
            modifier = (Modifier).weight(1f).then(Modifier.testTag(shareTag)),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
        )
    }
}

// ===========================================================================
//  Переиспользуемые мини-компоненты
// ===========================================================================

@Composable
fun LinkBadge(works: Boolean, size: Dp = 38.dp) {
    val colors = Falcon.colors
    // Non-working links use the tertiary text color, which also tints the faint background.
    val tint = if (works) colors.chatsGold else colors.textTertiary
    // Clipping to a circle before the background keeps the fill round. The border reuses the tint
    // at 45 percent alpha.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .then(
                if (works) Modifier.background(colors.tintedGold)
                else Modifier.background(colors.textTertiary.copy(alpha = 0.14f)),
            )
            .border(1.dp, tint.copy(alpha = 0.45f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes half the badge, so the default 38 dp gives a 19 dp icon. With no content
        // description, screen readers skip it, and the state shows only through color.
        Icon(imageVector = Icons.Outlined.Link, contentDescription = null, modifier = Modifier.size(size * 0.5f), tint = tint)
    }
}
