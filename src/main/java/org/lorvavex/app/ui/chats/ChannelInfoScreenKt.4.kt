package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.glow
import org.lorvavex.app.ui.common.Avatar

/**
 * Draws Avatar at the given size inside a glowing gradient ring. A null onClick leaves it
 * non-interactive.
 */
@Composable
fun GoldRingAvatar(
    id: String,
    name: String,
    avatar: String?,
    size: Dp,
    onClick: (() -> Unit)?
) {
    val colors = Falcon.colors
    // The light theme swaps the gold glow for a faint black one at 16% alpha, while the dark theme
    // keeps gold at 50% with a wider radius.
    val ringBase = if (colors.isDark) colors.chatsGold else Color.Black
    val ringAlpha = if (colors.isDark) 0.5f else 0.16f
    val goldRing = ringBase.copy(alpha = ringAlpha)
    // Outer glow, gold accent gradient ring,
    // dark inner padding to separate from the gradient.
    // When onClick is provided the ring itself is clickable, on the OUTER
    // container so the whole ring reacts, not just the inner Avatar.
    // onClickLabel gives TalkBack the action name, Role.Image the semantic.
    val avatarOuterClick = if (onClick != null) {
        val openAvatarLabel = stringResource(R.string.chinfo_open_avatar_a11y)
        Modifier.clickable(
            onClickLabel = openAvatarLabel,
            role = Role.Image,
            onClick = onClick
        )
    } else {
        Modifier // no click handler → ring is inert
    }
    // Stable test-tag for the avatar container.
    val avatarOuterTag = Modifier.testTag("channel.avatar")
    // The ring adds 10dp around the avatar itself.
    val avatarBoxSize = size + 10.dp
    // The paddings take 3dp and 2dp per side, 10dp across in total, so a 48dp avatar gives a 58dp
    // box whose inner circle is exactly 48dp. Changing either padding needs the +10dp changed to
    // match.
    Box(
        modifier = Modifier
            .size(avatarBoxSize)
            .glow(
                shape = CircleShape,
                color = goldRing,
                radius = if (colors.isDark) 20.dp else 10.dp,
            )
            .clip(CircleShape)
            .background(colors.accentGradient)
            .padding(3.dp)
            .clip(CircleShape)
            .background(colors.chatBarBackground)
            .padding(2.dp)
            .then(avatarOuterClick)
            .then(avatarOuterTag),
        contentAlignment = Alignment.Center
    ) {
        Avatar(id, name, avatar, size)
    }
}
