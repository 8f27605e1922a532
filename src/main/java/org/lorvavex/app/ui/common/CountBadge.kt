/*
 * Draws a capsule with the unread count, in one of two colour pairs chosen by style, or nothing at
 * all for a count of zero or less.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

/**
 * An unread counter capsule; nothing when [count] is 0 or less, "99+" past 99. [CountBadgeStyle.Unread]
 * is gold, [CountBadgeStyle.Archive] a muted grey (archived chats don't call for attention).
 */
@Composable
fun CountBadge(count: Int, modifier: Modifier = Modifier, style: CountBadgeStyle = CountBadgeStyle.Unread) {
    if (count <= 0) return
    val c = Falcon.colors
    // Each style picks a fill and a text colour; Archive fills with the secondary text colour at
    // 35% opacity.
    val (fill, ink) = when (style) {
        CountBadgeStyle.Unread -> c.chatsGold to c.onAccent
        CountBadgeStyle.Archive -> c.chatsTextSecondary.copy(alpha = 0.35f) to c.chatsText
    }
    // The 20dp minimum keeps a single digit a circle. Longer text widens the box, and CircleShape
    // rounds its ends into a capsule.
    Box(
        modifier
            .defaultMinSize(minWidth = 20.dp, minHeight = 20.dp)
            .clip(CircleShape)
            .background(fill)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 150 shows "99+" and 7 shows "7".
        Text(
            if (count > 99) "99+" else count.toString(),
            color = ink,
            style = FalconType.caption1.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
        )
    }
}
