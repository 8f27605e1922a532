/*
 * Draws pill-shaped tappable buttons whose fill and content colors are picked from Falcon.colors
 * by CapsuleStyle, inside CapFontScale(1.65f). Each button is clickable only when enabled and not
 * busy. A click plays a haptic tap before calling onClick. A button that is not clickable fades
 * its fill and text to 0.45 alpha. The interaction source created in each button feeds both
 * selectable and pressAlpha, so presses dim the button instead of showing a ripple.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.pressAlpha

/**
 * Full-size button that fills the width by default and has an optional leading icon; while busy, a
 * spinner takes the icon's place.
 */
@Composable
fun CapsuleButton(
    text: String,
    onClick: () -> Unit,
    style: CapsuleStyle,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    fillWidth: Boolean = true,
    busy: Boolean = false,
    enabled: Boolean = true
) = CapFontScale(1.65f) {
    val colors      = Falcon.colors
    val haptics     = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }

    // Background is a Brush so that PrimaryGradient can use the gradient. Danger pairs a 14%-alpha
    // danger fill with full-strength danger content.
    val (background, content) = when (style) {
        CapsuleStyle.Primary         -> SolidColor(colors.accent) to colors.onAccent
        CapsuleStyle.PrimaryGradient -> colors.accentGradient to colors.onAccent
        CapsuleStyle.Secondary       -> SolidColor(colors.surfaceSecondary) to colors.textPrimary
        CapsuleStyle.Danger          -> SolidColor(colors.danger.copy(alpha = 0.14f)) to colors.danger
    }

    // Clipping comes before background and selectable, so both drawing and the touch area follow
    // the pill shape. defaultMinSize is applied before padding, so the 48dp minimum includes the
    // padding. selectable with selected = false acts as a plain button here.
    Row(
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .clip(CircleShape)
            .background(brush = background, shape = CircleShape, alpha = if (enabled && !busy) 1f else 0.45f)
            .selectable(
                selected = false,
                interactionSource = interaction,
                indication = null,
                enabled = enabled && !busy,
                role = Role.Button
            ) { FalconHaptics.tap(haptics); onClick() }
            .pressAlpha(interaction)
            .defaultMinSize(minHeight = 48.dp)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        // Busy is checked first, so a busy button shows the spinner and never the icon. In the
        // icon branch busy is false, so only enabled decides the tint alpha.
        when {
            busy -> CircularProgressIndicator(modifier = Modifier.size(18.dp), color = content, strokeWidth = 2.dp)
            icon != null -> Icon(
                icon, null,
                modifier = Modifier.size(18.dp),
                tint     = content.copy(alpha = if (enabled && !busy) 1f else 0.45f)
            )
        }
        // Long labels wrap to a second line and are then ellipsized.
        Text(
            text  = text,
            color = content.copy(alpha = if (enabled && !busy) 1f else 0.45f),
            fontSize      = 16.sp,
            fontWeight    = FontWeight.SemiBold,
            textAlign     = TextAlign.Center,
            overflow      = TextOverflow.Ellipsis,
            maxLines      = 2
        )
    }
}

/**
 * Compact variant with caller-supplied padding and no minimum height. It uses a solid Color fill,
 * and its optional spinner sits beside the text.
 */
@Composable
fun SmallCapsuleButton(
    text: String,
    onClick: () -> Unit,
    style: CapsuleStyle,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 7.dp)
) = CapFontScale(1.65f) {
    val colors      = Falcon.colors
    val haptics     = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }

    val (background, content) = when (style) {
        CapsuleStyle.Primary         -> colors.accent to colors.onAccent
        // A solid Color cannot hold a gradient, so PrimaryGradient falls back to the plain accent
        // here.
        CapsuleStyle.PrimaryGradient -> colors.accent to colors.onAccent
        CapsuleStyle.Secondary       -> colors.surfaceHover to colors.textSecondary
        CapsuleStyle.Danger          -> colors.danger.copy(alpha = 0.14f) to colors.danger
    }

    // The disabled fade multiplies the fill's existing alpha instead of replacing it. For example,
    // a Danger fill at 0.14 drops to 0.14 × 0.45 = 0.063 when not clickable.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(background.copy(alpha = background.alpha * if (enabled && !busy) 1f else 0.45f))
            .selectable(
                selected = false,
                interactionSource = interaction,
                indication = null,
                enabled = enabled && !busy,
                role = Role.Button
            ) { FalconHaptics.tap(haptics); onClick() }
            .pressAlpha(interaction)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        // The spinner is added before the label rather than replacing anything, so the label stays
        // visible while busy.
        if (busy) CircularProgressIndicator(
            modifier    = Modifier.size(13.dp),
            color       = content,
            strokeWidth = 2.dp
        )
        // The label is kept to one line and ellipsized when it is too long.
        Text(
            text       = text,
            color      = content.copy(alpha = if (enabled && !busy) 1f else 0.45f),
            fontSize   = 13.sp,
            fontWeight = FontWeight.Medium,
            overflow   = TextOverflow.Ellipsis,
            maxLines   = 1
        )
    }
}
