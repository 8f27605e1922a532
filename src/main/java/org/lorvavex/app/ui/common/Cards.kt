/*
 * Defines four card composables for list and navigation screens, all built on shared Falcon
 * colors, type and haptics. GlowCard supplies the gold-chromed clickable shell that GlowNavCard
 * fills with an icon, title, status slot and chevron. ListCard and ActionCard draw their own
 * themed surfaces and detect presses themselves. Every clickable card passes one
 * MutableInteractionSource to its click handler and to its press visual, so the highlight follows
 * the real touch state. Click haptics come from rememberHaptics through FalconHaptics wrappers
 * built in remember blocks.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.design.goldTint
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.shrink

/**
 * A gold-chromed card. When [onClick] is set, the card becomes a button with a
 * tap haptic and a press-alpha effect.
 */
@Composable
fun GlowCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 22.dp,
    onClick: (() -> Unit)? = null,
    contentDescription: String? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // The corner radius is passed in so callers can match neighbouring surfaces; GlowNavCard
    // passes the same 22.dp as the default.
    val shape = RoundedCornerShape(cornerRadius)
    // Shared by androidxClickable and pressAlpha below; separate sources would leave pressAlpha
    // blind to the clickable's presses.
    val interaction = remember { MutableInteractionSource() }
    val haptics = rememberHaptics()
    // With no onClick the card gets no clickable, so it has no button role, no click label and no
    // press effect.
    val clickModifier = if (onClick == null) {
        Modifier
    } else {
        // Keyed on haptics and onClick, so a new callback builds a new wrapper instead of calling
        // a stale one; the haptic fires before onClick runs.
        val tapped = remember(haptics, onClick) {
            { FalconHaptics.tap(haptics); onClick() }
        }
        Modifier
            .androidxClickable(interaction, contentDescription, tapped)
            .pressAlpha(interaction)
    }
    // The caller's modifier comes first, then the click handling, then goldChrome with the same
    // shape, so size and padding from the caller wrap the whole clickable chrome.
    Box(modifier = modifier.then(clickModifier).goldChrome(shape)) { content() }
}

/**
 * Navigation row on a [GlowCard]: icon, title, an optional busy spinner or count
 * badge, and a trailing chevron.
 */
@Composable
fun GlowNavCard(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    count: Int? = null,
    busy: Boolean = false,
    filledIcon: Boolean = false,
) {
    val c = Falcon.colors
    // Content is wrapped in CapFontScale with 1.65f; ActionCard uses 1.94f for the same wrapper.
    CapFontScale(1.65f) {
        // contentDescription is the title, which androidxClickable passes on as the click label.
        GlowCard(
            modifier = modifier.fillMaxWidth(),
            cornerRadius = 22.dp,
            onClick = onClick,
            contentDescription = title,
        ) {
            // heightIn keeps at least 62dp even for one short title line; longer titles grow the
            // row.
            Row(
                modifier = Modifier
                    .heightIn(min = 62.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 30dp slot with a 20dp icon keeps titles aligned across a list of these
                // cards whatever the glyph's width.
                Box(
                    modifier = Modifier.width(30.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (filledIcon) {
                        // Gold gradient masked to the icon glyph.
                        Icon(icon, null, modifier = Modifier.size(20.dp).goldTint(c.accentGradient), tint = Color.White)
                    } else {
                        Icon(icon, null, modifier = Modifier.size(20.dp), tint = c.chatBarGold)
                    }
                }
                // weight(1f) gives the title all width left after icon, status slot and chevron,
                // so it ellipsizes after two lines rather than squeezing them.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = c.chatsText,
                    autoSize = shrink(FalconType.body.fontSize, 0.85f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = FalconType.body.copy(fontWeight = FontWeight.Medium),
                )
                // busy takes priority: with busy true and count 5, only the spinner shows. count 0
                // is not null, so it still draws a badge with "0".
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = c.chatBarGold,
                        strokeWidth = 2.dp,
                    )
                } else if (count != null) {
                    // Count badge.
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minWidth = 40.dp, minHeight = 28.dp)
                            .clip(RoundedCornerShape(50))
                            .background(c.chatBarBackground)
                            .border(1.dp, c.chatBarGold.copy(alpha = 0.55f), RoundedCornerShape(50))
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // "tnum" asks for tabular figures so counts such as 11 and 88 take the
                        // same width; the badge's 40dp minimum width holds short counts at one
                        // size.
                        Text(
                            count.toString(),
                            color = c.chatsGoldText,
                            maxLines = 1,
                            style = FalconType.subheadline.copy(
                                fontWeight = FontWeight.SemiBold,
                                fontFeatureSettings = "tnum",
                            ),
                        )
                    }
                }
                // The chevron is always drawn, whether or not a spinner or badge is present.
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = c.chatBarGold,
                )
            }
        }
    }
}

/**
 * A theme-aware card with a press-state highlight.
 *
 * Note: `outerPadding` is applied to the Box; `innerPadding` to the row.
 */
@Composable
fun ListCard(
    onClick: () -> Unit,
    outerPadding: PaddingValues,
    innerPadding: PaddingValues,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Unlike GlowCard, this card draws its own surface from theme colors and uses a press overlay,
    // not pressAlpha.
    val c = Falcon.colors
    val haptics = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }
    // Read as State so the row recomposes when a press starts or ends, swapping the overlay color.
    val pressed = interaction.collectIsPressedAsState()
    val shape = RoundedCornerShape(22.dp)
    // outerPadding sits outside the clip and the clickable, so it is spacing around the card and
    // does not take touches.
    Box(modifier = modifier.padding(outerPadding)) {
        // The second background paints over chatsCard: transparent at rest, 6% white in dark theme
        // or 5% black in light theme while pressed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(c.chatsCard)
                .background(
                    if (!pressed.value) Color.Transparent
                    else if (c.isDark) Color.White.copy(alpha = 0.06f) else Color.Black.copy(alpha = 0.05f),
                )
                .border(1.dp, c.chatsDivider, shape)
                .combinedClickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onLongClick = onLongClick?.let { cb ->
                        remember(haptics, cb) { { FalconHaptics.longPress(haptics); cb() } }
                    },
                    onClick = onClick,
                )
                .padding(innerPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
    }
}

/**
 * A subtle horizontal card with a tinted icon tile and two stacked labels
 * (title + subtitle).
 */
@Composable
fun ActionCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailingInset: Dp = 16.dp,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(20.dp)
    // Large system font scales get a second line for title and subtitle.
    val textLines = if (LocalDensity.current.fontScale >= 1.65f) 2 else 1
    CapFontScale(1.94f) {
    Box(
    modifier = modifier
        .fillMaxWidth()
        .padding(start = 16.dp, top = 5.dp, end = trailingInset, bottom = 5.dp),
    contentAlignment = Alignment.TopStart,
    ) {
    // Remembered per haptics and onClick, so recomposing does not allocate a new click lambda each
    // time.
    val tapped = remember(haptics, onClick) {
        { FalconHaptics.tap(haptics); onClick() }
    }
    // Padding is applied after the clickable, so the whole tile, inner padding included, is the
    // touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.chatsCard)
            .border(1.dp, c.actionCardEdge, shape)
            .androidxClickable(interaction, title, tapped)
            .pressAlpha(interaction)
            .padding(start = 12.dp, top = 12.dp, end = 14.dp, bottom = 12.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon tile.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(c.chatsElevated)
                .border(1.dp, c.chatsGold.copy(alpha = 0.22f), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Dark theme masks the accent gradient onto the glyph as GlowNavCard does for
            // filledIcon; light theme uses the flat chatsGoldText tint.
            if (c.isDark) {
                // Gold gradient masked to the icon glyph.
                Icon(icon, null, modifier = Modifier.size(20.dp).goldTint(c.accentGradient), tint = Color.White)
            } else {
                Icon(icon, null, modifier = Modifier.size(20.dp), tint = c.chatsGoldText)
            }
        }
        // weight(1f) lets the labels take the width left between the 48dp tile and the chevron.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = FalconType.body.copy(fontWeight = FontWeight.Medium),
                color = c.chatsText,
                maxLines = textLines,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the subtitle gets an auto-size shrink; the title keeps its style size and
            // relies on ellipsis.
            Text(
                subtitle,
                style = FalconType.subheadline,
                color = c.chatsTextSecondary,
                autoSize = shrink(FalconType.subheadline.fontSize, 0.85f),
                maxLines = textLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Fixed-size chevron.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            modifier = Modifier.size(15.dp),
            tint = c.chatsTextSecondary,
        )
    }
    }
    }
}

/** Clickable without indication, announced as a button. */
private fun Modifier.androidxClickable(interaction: MutableInteractionSource, label: String?, onClick: () -> Unit): Modifier =
    clickable(
        interactionSource = interaction,
        indication = null,
        role = Role.Button,
        onClickLabel = label,
        onClick = onClick,
    )
