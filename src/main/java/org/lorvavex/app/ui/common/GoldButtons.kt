/*
 * Provides three composable button building blocks: icon buttons that are circles or rounded
 * squares, capsule text buttons, and a fixed 56dp FAB. Each one is a Box whose modifier chain runs
 * in the same order: a clickable with no ripple indication and Role.Button, then pressAlpha fed by
 * the same interaction source, then the style's fill. Every accepted click fires FalconHaptics.tap
 * before the caller's onClick. Both GoldCircleButton overloads differ only in how they take the
 * icon, and both delegate to GoldCircleButtonBase. That function picks the shape, the fill and a
 * natural tint, and hands the tint to the icon slot.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.glow
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.design.rememberHaptics

/**
 * Design primitives for Falcon's circular gold icon/FAB buttons and pill CTAs.
 *
 * These encode the shape of the design (circles, pills, FAB) and delegate the
 * visual fill to the existing gold recipes ([goldChrome]/accent gradient).
 * Icon-foreground tint can be passed per-site.
 */

/**
 * Circular chrome icon button.
 * Pass [icon] (vector) or [painter] (drawable, e.g. `ic_edit_square`).
 */
@Composable
fun GoldCircleButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 46.dp,
    iconSize: Dp = 20.dp,
    style: GoldButtonStyle = GoldButtonStyle.Chrome,
    shape: GoldButtonShape = GoldButtonShape.Circle,
    /** Null → the style's natural tint; pass to keep a per-site shade. */
    iconTint: Color? = null,
    enabled: Boolean = true,
) = GoldCircleButtonBase(contentDescription, onClick, modifier, size, style, shape, enabled) { tint ->
    Icon(icon, contentDescription = null, tint = iconTint ?: tint, modifier = Modifier.size(iconSize))
}

/**
 * Same as the vector overload, but the icon comes from a Painter such as a drawable resource;
 * iconTint, when non-null, again wins over the style's tint.
 */
@Composable
fun GoldCircleButton(
    painter: Painter,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 46.dp,
    iconSize: Dp = 20.dp,
    style: GoldButtonStyle = GoldButtonStyle.Chrome,
    shape: GoldButtonShape = GoldButtonShape.Circle,
    iconTint: Color? = null,
    enabled: Boolean = true,
) = GoldCircleButtonBase(contentDescription, onClick, modifier, size, style, shape, enabled) { tint ->
    Icon(painter, contentDescription = null, tint = iconTint ?: tint, modifier = Modifier.size(iconSize))
}

/** Shared chrome surface + icon slot; [content] receives the natural icon tint. */
@Composable
private fun GoldCircleButtonBase(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier,
    size: Dp,
    style: GoldButtonStyle,
    shape: GoldButtonShape,
    enabled: Boolean,
    content: @Composable (naturalTint: Color) -> Unit,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }
    // The variable is named circle but holds whichever shape was chosen; with the default 46dp
    // size, RoundedSquare gives 15dp corners, about a third of the side.
    val circle = when (shape) {
        GoldButtonShape.Circle -> CircleShape
        GoldButtonShape.RoundedSquare -> RoundedCornerShape(15.dp)
    }

    // Each non-Chrome branch clips to the shape itself, so the fill and border follow circle or
    // rounded square alike.
    val fill = when (style) {
        // Engraved chrome depth: 5dp for circles, 6dp otherwise.
        GoldButtonStyle.Chrome -> Modifier.goldChrome(
            circle,
            if (shape == GoldButtonShape.Circle) 5.dp else 6.dp,
        )
        is GoldButtonStyle.Elevated -> Modifier
            .clip(circle)
            .background(c.chatsElevated)
            .border(1.dp, c.chatsGold.copy(alpha = style.borderAlpha), circle)
        // Tinted uses a fixed 0.45 border alpha, whereas Elevated reads borderAlpha from the
        // instance, which is why Elevated is matched with is.
        GoldButtonStyle.Tinted -> Modifier
            .clip(circle)
            .background(c.tintedGold)
            .border(1.dp, c.chatsGold.copy(alpha = 0.45f), circle)
        // glow comes before clip, so the later clip does not cut off what glow draws outside the
        // shape.
        GoldButtonStyle.Solid -> Modifier
            .glow(circle, c.chatBarGlow, radius = 8.dp)
            .clip(circle)
            .background(c.accentGradient)
    }
    // Natural icon tint per style: chat-bar gold for Chrome, theme gold for
    // Elevated/Tinted, on-accent for Solid.
    val naturalTint = when (style) {
        GoldButtonStyle.Chrome -> c.chatBarGold
        is GoldButtonStyle.Elevated -> c.chatsGold
        GoldButtonStyle.Tinted -> c.chatsGold
        GoldButtonStyle.Solid -> c.onAccent
    }

    // Order matters: clickable sits before the fill's clip, so taps anywhere in the square bounds
    // count; alpha sits before the fill, so the 0.4 dimming covers the surface and the icon.
    Box(
        modifier = modifier
            // Minimum interactive size around the (possibly smaller) visible disc.
            .minimumInteractiveComponentSize()
            .size(size)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClickLabel = contentDescription,
                role = Role.Button,
            ) {
                // When enabled is false, clickable ignores taps, so neither the haptic nor onClick
                // runs; otherwise the haptic fires first.
                FalconHaptics.tap(haptics)
                onClick()
            }
            .pressAlpha(interaction)
            .alpha(if (enabled) 1f else 0.4f)
            .then(fill),
        contentAlignment = Alignment.Center,
    ) {
        // The public overloads resolve iconTint ?: naturalTint, so a null iconTint shows the
        // style's tint.
        content(naturalTint)
    }
}

/**
 * Capsule CTA with optional leading icon + trailing busy spinner.
 * Picks the pill metrics from [style]; [textStyle]/[spacing]/[contentPadding]
 * override the type/rhythm and [minHeight] the default minimum height
 * (44dp for Outline, none otherwise).
 */
@Composable
fun GoldPillButton(
    text: String,
    onClick: () -> Unit,
    style: PillStyle,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    /** Label swapped in while [busy] (e.g. "Verifying…"); null keeps [text]. */
    busyText: String? = null,
    busy: Boolean = false,
    enabled: Boolean = true,
    iconSize: Dp = 15.dp,
    iconTint: Color? = null,
    textStyle: TextStyle? = null,
    spacing: Dp = 6.dp,
    contentPadding: PaddingValues? = null,
    minHeight: Dp? = null,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // The same source is passed to clickable and pressAlpha, so pressAlpha sees this pill's own
    // presses.
    val interaction = remember { MutableInteractionSource() }
    // A busy pill is also non-interactive (no double-submit).
    val pressEnabled = enabled && !busy

    // CircleShape on a box wider than tall rounds each end fully, giving the capsule; Outline
    // draws only a border, so whatever is behind the pill shows through.
    val fill = when (style) {
        PillStyle.Chrome -> Modifier.goldChrome(CircleShape, 6.dp)
        PillStyle.Outline -> Modifier
            .clip(CircleShape)
            .border(1.dp, c.chatsGold.copy(alpha = 0.5f), CircleShape)
        PillStyle.Filled -> Modifier
            .clip(CircleShape)
            .background(c.accentGradient)
    }
    val foreground = when (style) {
        PillStyle.Chrome -> c.chatsGoldText
        PillStyle.Outline -> c.chatsGoldText
        PillStyle.Filled -> c.onAccent
    }
    // Default padding grows with emphasis: Chrome 14x7, Outline 22x10, Filled 28x12 (horizontal x
    // vertical, in dp).
    val defaultPadding = when (style) {
        PillStyle.Chrome -> PaddingValues(horizontal = 14.dp, vertical = 7.dp)
        PillStyle.Outline -> PaddingValues(horizontal = 22.dp, vertical = 10.dp)
        PillStyle.Filled -> PaddingValues(horizontal = 28.dp, vertical = 12.dp)
    }
    // Only Filled uses the larger body type; Chrome and Outline share semibold subheadline.
    val defaultTextStyle = when (style) {
        PillStyle.Filled -> FalconType.body.copy(fontWeight = FontWeight.SemiBold)
        else -> FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold)
    }
    // Each null override falls back to the style default: for example, Outline with minHeight null
    // resolves to 44dp, Filled to 0dp, and an explicit 36dp wins even for Outline.
    val resolvedPadding = contentPadding ?: defaultPadding
    val resolvedTextStyle = textStyle ?: defaultTextStyle
    val resolvedMinHeight = minHeight ?: if (style == PillStyle.Outline) 44.dp else 0.dp

    // Unlike the circle button, no onClickLabel is set here; the visible Text supplies the label.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = pressEnabled,
                role = Role.Button,
            ) {
                FalconHaptics.tap(haptics)
                onClick()
            }
            .pressAlpha(interaction)
            .alpha(if (pressEnabled) 1f else 0.4f)
            .then(fill),
        contentAlignment = Alignment.Center,
    ) {
        // defaultMinSize comes before padding, so the minimum height includes the padding rather
        // than adding to it.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = resolvedMinHeight)
                .padding(resolvedPadding),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon keeps its fixed iconSize and takes iconTint if given, else the style
            // foreground.
            if (icon != null) {
                Icon(
                    icon,
                    contentDescription = null,
                    tint = iconTint ?: foreground,
                    modifier = Modifier.size(iconSize),
                )
            }
            // With busy true and busyText set, the label is swapped and no spinner shows; with
            // busy true and busyText null, the original text stays and the spinner below is added.
            // softWrap false with maxLines 1 keeps the label on one line.
            Text(
                text = if (busy && busyText != null) busyText else text,
                color = foreground,
                softWrap = false,
                maxLines = 1,
                style = resolvedTextStyle,
            )
            if (busy && busyText == null) {
                // The spinner uses the same foreground as the text, so it matches the label on
                // every style.
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    color = foreground,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}

/**
 * The solid gold FAB: a 56dp [Role.Button] disc with a tap haptic and press
 * dim. The glyph is the `ic_edit_square` drawable.
 */
@Composable
fun FalconFab(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }
    // The FAB has no enabled flag and no minimumInteractiveComponentSize: it is always clickable,
    // and its 56dp size already sets its bounds.
    Box(
        modifier = modifier
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClickLabel = contentDescription,
                onClick = {
                    FalconHaptics.tap(haptics)
                    onClick()
                },
            )
            .pressAlpha(interaction)
            .size(56.dp)
            .then(
                if (c.isDark) Modifier.glow(CircleShape, c.chatsGold.copy(alpha = 0.35f), 16.dp)
                // In light mode a soft black drop shadow replaces the gold glow.
                else Modifier.glow(CircleShape, Color.Black.copy(alpha = 0.18f), 8.dp, offsetY = 3.dp),
            )
            .clip(CircleShape)
            .background(c.accentGradient),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is fixed at 24dp and tinted onAccent to contrast with the accent gradient.
        Icon(
            painterResource(R.drawable.ic_edit_square),
            contentDescription = null,
            tint = c.onAccent,
            modifier = Modifier.size(24.dp),
        )
    }
}
