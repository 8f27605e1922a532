/*
 * Draws pill-shaped action buttons in a full and a compact size, with colors taken from the Falcon
 * theme. Both functions turn a CapsuleStyle into a fill and a label color. They fade the button to
 * 45% opacity when it is disabled or busy. Taps go through a remembered lambda that plays a haptic
 * tap before calling onClick. The default ripple is switched off, so press feedback comes from
 * pressAlpha, which reads the same MutableInteractionSource that selectable writes to.
 */
package org.lorvavex.app.ui.common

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

/** Visual style for capsule buttons. */
enum class CapsuleStyle {
    /** Solid accent fill; on-accent label. */
    Primary,

    /** Accent gradient fill; on-accent label. */
    PrimaryGradient,

    /** Neutral secondary capsule; primary text. */
    Secondary,

    /** Destructive action treatment. */
    Danger,
}

/**
 * Full-size capsule that stretches to the parent's width unless fillWidth is false. While busy,
 * the click is disabled and a spinner takes the icon's place.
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
    enabled: Boolean = true,
) {
    val colors = Falcon.colors
    val haptics = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }

    // Only PrimaryGradient uses a real gradient, so every other style wraps its color in a
    // SolidColor to give both cases the same Brush type. Danger uses a 14% tint of the danger
    // color, and its label uses the full danger color.
    val background: Brush = when (style) {
        CapsuleStyle.Primary -> SolidColor(colors.accent)
        CapsuleStyle.PrimaryGradient -> colors.accentGradient
        CapsuleStyle.Secondary -> SolidColor(colors.surfaceSecondary)
        CapsuleStyle.Danger -> SolidColor(colors.danger.copy(alpha = 0.14f))
    }
    val contentColor: Color = when (style) {
        CapsuleStyle.Primary, CapsuleStyle.PrimaryGradient -> colors.onAccent
        CapsuleStyle.Secondary -> colors.textPrimary
        CapsuleStyle.Danger -> colors.danger
    }
    // One factor covers both the disabled and the busy state. With enabled = true and busy = true,
    // alpha is 0.45f, the same value as for a disabled button.
    val alpha = if (enabled && !busy) 1f else 0.45f

    CapFontScale(1.65f) {
        // Keying remember on onClick and haptics keeps the same lambda across recompositions until
        // one of them changes. The haptic tap fires before onClick runs.
        val onTap = remember(onClick, haptics) {
            {
                FalconHaptics.tap(haptics)
                onClick()
            }
        }
        // The clip comes before the background and the click area, so the fill and the touch
        // target both follow the circle shape. The brush is faded through the background's alpha
        // argument. The 48.dp minimum height is applied before the padding, so it counts the
        // padding as part of the height.
        Row(
            modifier = modifier
                .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                .clip(CircleShape)
                .background(background, CircleShape, alpha)
                .selectable(
                    selected = false,
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled && !busy,
                    role = Role.Button,
                    onClick = onTap,
                )
                .pressAlpha(interaction)
                .defaultMinSize(minHeight = 48.dp)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner is tinted with contentColor at full strength, while the icon and the
            // label are faded. A busy button therefore shows a fully opaque spinner next to a
            // dimmed label.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = contentColor,
                    strokeWidth = 2.dp,
                )
            } else if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = contentColor.copy(alpha = alpha),
                )
            }
            // The label can wrap to two lines and is ellipsized beyond that, so a long text makes
            // the capsule taller rather than cutting it off early.
            Text(
                text = text,
                color = contentColor.copy(alpha = alpha),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/** Compact inline capsule: tiny pills and short-label actions. */
@Composable
fun SmallCapsuleButton(
    text: String,
    onClick: () -> Unit,
    style: CapsuleStyle,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 7.dp),
) {
    val colors = Falcon.colors
    val haptics = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }

    // This variant has no gradient: PrimaryGradient is drawn with a solid accent fill, and
    // Secondary uses surfaceHover with textSecondary instead of surfaceSecondary with textPrimary.
    val baseColor = when (style) {
        CapsuleStyle.Primary, CapsuleStyle.PrimaryGradient -> colors.accent
        CapsuleStyle.Secondary -> colors.surfaceHover
        CapsuleStyle.Danger -> colors.danger.copy(alpha = 0.14f)
    }
    val contentColor = when (style) {
        CapsuleStyle.Primary, CapsuleStyle.PrimaryGradient -> colors.onAccent
        CapsuleStyle.Secondary -> colors.textSecondary
        CapsuleStyle.Danger -> colors.danger
    }
    val alpha = if (enabled && !busy) 1f else 0.45f

    CapFontScale(1.65f) {
        val onTap = remember(onClick, haptics) {
            {
                FalconHaptics.tap(haptics)
                onClick()
            }
        }
        // The fade multiplies the base color's own alpha. For a disabled Danger pill this gives
        // 0.14 × 0.45 = 0.063, and an opaque accent pill drops to 0.45. There is no minimum
        // height, so the size comes from contentPadding and the text alone.
        Row(
            modifier = modifier
                .clip(CircleShape)
                .background(baseColor.copy(alpha = baseColor.alpha * alpha))
                .selectable(
                    selected = false,
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled && !busy,
                    role = Role.Button,
                    onClick = onTap,
                )
                .pressAlpha(interaction)
                .padding(contentPadding),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This variant takes no icon: while busy, the 13.dp spinner is shown before the label
            // instead of replacing anything.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(13.dp),
                    color = contentColor,
                    strokeWidth = 2.dp,
                )
            }
            // The label is held to one line and ellipsized, so the pill never grows taller.
            Text(
                text = text,
                color = contentColor.copy(alpha = alpha),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
