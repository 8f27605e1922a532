/*
 * Builds the app's themed dropdown menu and the row composables placed inside it. FalconMenu wraps
 * the Material 3 DropdownMenu, bounds its width, styles its surface and resets a composition-local
 * nesting depth to 0 before running the caller's rows. FalconMenuItem and FalconSubmenu read that
 * depth to indent their rows. FalconSubmenu keeps its own open/closed flag and provides depth + 1
 * to the rows it reveals, so each level of nesting shifts its rows right. FalconMenuOption turns a
 * drawable resource id into a painter and passes it to FalconMenuItem.
 */
package org.lorvavex.app.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.easeOutCurve
import org.lorvavex.app.design.rememberHaptics

/**
 * A Falcon dropdown menu — the shared visual shell for menus in the app.
 *
 * Built on the M3 [DropdownMenu] primitive (which supplies positioning,
 * dismissal, and the enter/exit animation), with a single rounded elevated
 * surface, the cap-relative type scale ([CapFontScale] 1.65f), and a row
 * start padding that deepens with nesting. Colors come from the Falcon theme.
 *
 * Content can be any composable: [FalconMenuItem] rows, [FalconSubmenu]
 * groups, [FalconMenuSection] headers/dividers, or custom rows.
 * Nested groups indent automatically via a composition-local depth that
 * FalconSubmenu increments.
 *
 * @param expanded Whether the menu is shown.
 * @param onDismiss Tap-outside / back dismissal callback.
 * @param modifier Modifier applied to the menu surface (width constraints
 *   are applied internally).
 * @param offset Offset applied to the menu relative to its anchor.
 * @param content The menu rows — compose FalconMenuItem / FalconSubmenu /
 *   FalconMenuSection inside.
 */
@Composable
fun FalconMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Falcon.colors
    // The caller's modifier comes first and the 220–280 dp bounds are chained after it. Long
    // titles therefore wrap, up to the two-line limit in the rows, instead of widening the menu
    // past 280 dp.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = modifier.widthIn(min = 220.dp, max = 280.dp),
        offset = offset,
        shape = RoundedCornerShape(14.dp),
        containerColor = colors.chatsElevated,
        shadowElevation = 24.dp,
        border = BorderStroke(1.dp, colors.chatsDivider),
    ) {
        CapFontScale(1.65f) {
            // Setting testTagsAsResourceId here exposes any testTag set on a descendant row as a
            // resource id to UI automation tools.
            Column(modifier = Modifier.semantics { testTagsAsResourceId = true }) {
                // Every menu resets the depth to 0, so rows start at base indentation even if the
                // menu is composed inside a submenu's nested content.
                CompositionLocalProvider(LocalMenuDepth provides 0) {
                    content()
                }
            }
        }
    }
}

/** Single menu action row, indented by the current menu depth. */
@Composable
fun FalconMenuItem(
    title: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
    checked: Boolean = false,
    enabled: Boolean = true,
    /** A drawable icon, drawn when [icon] is null. */
    painter: Painter? = null,
) {
    val colors = Falcon.colors
    val feedback = rememberHaptics()
    val depth = LocalMenuDepth.current
    // Disabled is checked before destructive, so a disabled destructive row is tinted textTertiary
    // rather than danger.
    val tint = when {
        !enabled -> colors.textTertiary
        destructive -> colors.danger
        else -> colors.textPrimary
    }
    // Start padding is 16 dp plus 16 dp per nesting level: depth 0 gives 16 dp and depth 2 gives
    // 48 dp. Padding is applied after clickable, so the touch area covers the padding as well.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .clickable(enabled = enabled) {
                // The haptic fires before the caller's action runs.
                FalconHaptics.action(feedback)
                onClick()
            }
            .padding(start = 16.dp + 16.dp * depth, end = 16.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes all width left over by the trailing icon, which keeps the icon
        // pinned to the end of the row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = FalconType.body.copy(fontSize = 16.sp),
            color = tint,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // At most one trailing icon is drawn. The check mark outranks icon, and icon outranks
        // painter. If checked is false and both are null, the title spans the row alone.
        when {
            // The check mark always uses the accent color and ignores the disabled and destructive
            // tint.
            checked -> Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.accent,
            )
            icon != null -> Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = tint,
            )
            painter != null -> Icon(painter, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        }
    }
}

/** Group divider or sub-header. */
@Composable
fun FalconMenuSection(
    title: String? = null,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    // The 6 dp band is always drawn. The optional title below it turns the divider into a
    // sub-header.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .background(colors.chatsBackground.copy(alpha = 0.6f)),
    )
    // When title is null, the section is only the band.
    if (title != null) {
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            style = FalconType.footnote,
            color = colors.textSecondary,
        )
    }
}

/** Expandable nested group — inline expand, trailing chevron, nested rows indent. */
@Composable
fun ColumnScope.FalconSubmenu(
    title: String,
    icon: ImageVector?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Falcon.colors
    val feedback = rememberHaptics()
    val depth = LocalMenuDepth.current
    // The open state is local to each submenu instance and starts collapsed. It is lost whenever
    // the submenu leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // The chevron rotates from 0 to 90 degrees over 150 ms, so it points down while the group is
    // open.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        animationSpec = tween(150, easing = easeOutCurve),
        label = "submenuChevron",
    )
    // Ripple is turned off by indication = null, so the only feedback on tap is the haptic and the
    // chevron turning. The remembered interaction source keeps the same instance across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // The header row uses the same indentation formula as FalconMenuItem, so a submenu header
    // lines up with sibling items at its depth.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
            ) {
                FalconHaptics.tap(feedback)
                // Each tap flips the state, so the same row both opens and closes the group.
                expanded = !expanded
            }
            .padding(start = 16.dp + 16.dp * depth, end = 16.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title becomes semibold while the group is open, which marks the expanded header.
        Text(
            text = title,
            style = FalconType.body.copy(
                fontSize = 16.sp,
                fontWeight = if (expanded) FontWeight.SemiBold else FontWeight.Normal,
            ),
            color = colors.textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The spacer takes the remaining width, pushing the optional icon and the chevron to the
        // row's end.
        Spacer(Modifier.weight(1f))
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.textPrimary,
            )
        }
        // The chevron is drawn on every submenu, with or without the optional icon.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .rotate(chevronRotation),
            tint = colors.textTertiary,
        )
    }
    // The ColumnScope receiver makes this resolve to the column overload of AnimatedVisibility.
    // Opening takes 150 ms and closing is slightly faster at 120 ms.
    AnimatedVisibility(
        visible = expanded,
        enter = expandVertically(animationSpec = tween(150, easing = easeOutCurve)) +
            fadeIn(animationSpec = tween(150)),
        exit = shrinkVertically(animationSpec = tween(120, easing = easeOutCurve)) +
            fadeOut(animationSpec = tween(120)),
    ) {
        Column(modifier = Modifier.background(Color.Transparent)) {
            // Nested rows see one more level than the header. For example, a top-level submenu at
            // depth 0 gives its items depth 1, so their start padding is 32 dp.
            CompositionLocalProvider(LocalMenuDepth provides depth + 1) {
                content()
            }
        }
    }
}

/**
 * The default of 0 applies to rows composed outside any FalconMenu or FalconSubmenu provider.
 */
private val LocalMenuDepth = compositionLocalOf { 0 }

/** A [FalconMenuItem] whose icon is a drawable resource. */
@Composable
fun FalconMenuOption(
    title: String,
    @DrawableRes icon: Int,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
    onClick: () -> Unit,
) = FalconMenuItem(title, null, onClick, modifier, destructive = destructive, painter = painterResource(icon))
