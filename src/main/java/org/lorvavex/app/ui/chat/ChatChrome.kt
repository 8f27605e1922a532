/*
 * Builds the gold-themed chrome of a chat bar. It has modifier extensions that paint circle and
 * rounded-field surfaces from Falcon.colors, and two icon buttons that centre a smaller visible
 * circle inside a 48dp-minimum touch box. Both buttons share the same flow: a remembered
 * interaction source feeds pressAlpha in place of a ripple, and each click fires a haptic tap
 * before the caller's onClick. ChatBarButton paints its disc through chatBarCircle, while
 * SolidGoldButton fills its disc with the accent gradient and an optional glow.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.glow
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.pressAlpha

@Composable
fun Modifier.chatBarCircle(): Modifier =
    goldChrome(CircleShape, glowRadius = 5.dp)

/**
 * Uses the same CircleShape as chatBarCircle and differs only in its glow radius, 6dp against 5dp.
 */
@Composable
fun Modifier.chatBarPill(): Modifier =
    goldChrome(CircleShape, glowRadius = 6.dp)

@Composable
fun Modifier.chatBarField(shape: Shape = RoundedCornerShape(20.dp)): Modifier {
    val c = Falcon.colors
    // The clip comes first so both backgrounds stay inside the shape. The sheen paints over the
    // flat surface colour, and the 1dp border is drawn last on top of both.
    return clip(shape)
        .background(c.chatBarSurface)
        .background(c.sheen, shape)
        .border(1.dp, c.chatBarFieldBorder, shape)
}

@Composable
fun ChatBarButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 38.dp,
    iconSize: Dp = 16.dp,
    tint: Color? = null,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    val source = remember { MutableInteractionSource() }
    // Keyed on haptics and onClick, so a new lambda is built only when one of them changes. The
    // haptic tap always runs before the caller's handler.
    val handleClick = remember(haptics, onClick) { { FalconHaptics.tap(haptics); onClick() } }
    // Outer box keeps a 48dp minimum touch target around the smaller visible button.
    Box(
        modifier = modifier
            .defaultMinSize(48.dp, 48.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Indication is null, so press feedback comes only from pressAlpha reading the same source
        // as clickable. With enabled false, clicks are ignored but the circle is still drawn.
        Box(
            modifier = Modifier
                .size(size)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = enabled,
                    onClick = handleClick,
                )
                .pressAlpha(source)
                .chatBarCircle(),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon, contentDescription,
                modifier = Modifier.size(iconSize),
                tint = tint ?: if (enabled) c.chatBarGold else c.chatBarSecondary,
            )
        }
    }
}

@Composable
fun SolidGoldButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconSize: Dp = 16.dp,
    tint: Color? = null,
    glowAlpha: Float = 0f,
    glowRadius: Dp = 0.dp,
    testTag: String? = null,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    val source = remember { MutableInteractionSource() }
    val handleClick = remember(haptics, onClick) { { FalconHaptics.tap(haptics); onClick() } }
    // Outer box keeps a 48dp minimum touch target around the smaller visible button.
    Box(
        modifier = modifier
            .defaultMinSize(48.dp, 48.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // This button has no enabled flag, so it is always clickable. The glow sits before
        // clip(CircleShape), so the clip does not cut it off. With the default glowAlpha of 0, the
        // glow colour is fully transparent.
        Box(
            modifier = Modifier
                .size(size)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = handleClick,
                )
                .pressAlpha(source)
                .glow(CircleShape, c.accent.copy(alpha = glowAlpha), glowRadius, 3.dp)
                .clip(CircleShape)
                .background(c.accentGradient),
            contentAlignment = Alignment.Center,
        ) {
            // With no tint given, the icon uses onAccent so it reads against the accent gradient.
            Icon(
                icon, contentDescription,
                modifier = Modifier.size(iconSize),
                tint = tint ?: c.onAccent,
            )
        }
    }
}
