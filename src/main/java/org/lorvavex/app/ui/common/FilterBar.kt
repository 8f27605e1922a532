/*
 * Renders a row of capsule filter tabs, one per item, highlighting the item whose list index
 * equals the caller's selected value. GoldFilterBar draws the outer capsule and hands FitFirst
 * four ready-made layouts, ordered from roomiest to most compact. Bar and Scroller each turn every
 * item into a FilterChipPill and send that pill's index back through onSelect. The caller owns the
 * selected index, and a pill never calls back when it is already selected.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconMotion
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.glow
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.springOrSnap

/**
 * The gold filter row: one full-width capsule strip of pills.
 *
 * Text is capped at a font scale of 1.24 ([CapFontScale]). The first layout that fits wins:
 * pills with icons, then without icons, then compact pills, and finally a horizontal scroller.
 * Nothing is shown for an empty item list.
 */
@Composable
fun GoldFilterBar(
    items: List<FilterItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    if (items.isEmpty()) return
    CapFontScale(1.24f) {
        // Clipping before the background and border keeps the translucent fill inside the circle
        // shape, and the final 4dp padding insets the pills from the stroke.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(c.chatsCard.copy(alpha = 0.8f))
                .border(1.dp, c.chatsDivider, CircleShape)
                .padding(4.dp),
        ) {
            // The lambdas are handed over in this order so the richest layout comes first. Every
            // candidate gets the same items, selected index and callback, so switching layouts
            // never changes the selection.
            FitFirst(
                { Bar(items, selected, onSelect, icons = true, compact = false) },
                { Bar(items, selected, onSelect, icons = false, compact = false) },
                { Bar(items, selected, onSelect, icons = false, compact = true) },
                { Scroller(items, selected, onSelect) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Full-width bar of pills, with optional icons and tighter spacing when compact. */
@Composable
private fun Bar(
    items: List<FilterItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
    icons: Boolean,
    compact: Boolean,
) {
    // selectableGroup groups the Role.Tab pills for accessibility. Compact mode halves the gap
    // between pills from 4dp to 2dp.
    SpreadRow(modifier = Modifier.selectableGroup(), spacing = if (compact) 2.dp else 4.dp) {
        // The index is both the test against selected and the value passed to onSelect. A selected
        // value outside 0 until size, such as -1, highlights no pill. With icons on, the selected
        // pill uses activeIcon and falls back to icon when activeIcon is null. With icons off,
        // every pill gets a null icon.
        items.forEachIndexed { i, item ->
            FilterChipPill(
                title = item.title,
                selected = i == selected,
                onClick = { onSelect(i) },
                icon = if (icons) (if (i == selected) item.activeIcon ?: item.icon else item.icon) else null,
                count = item.count,
                compact = compact,
            )
        }
    }
}

/** Horizontal overflow: a scrolling row of compact pills with icons. */
@Composable
private fun Scroller(items: List<FilterItem>, selected: Int, onSelect: (Int) -> Unit) {
    // Unlike Bar, this layout always uses icons and compact insets. The remembered scroll state
    // keeps the offset across recompositions.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The index mapping and active-icon fallback are the same as in Bar.
        items.forEachIndexed { i, item ->
            FilterChipPill(
                title = item.title,
                selected = i == selected,
                onClick = { onSelect(i) },
                icon = if (i == selected) item.activeIcon ?: item.icon else item.icon,
                count = item.count,
                compact = true,
            )
        }
    }
}

// MARK: - Single capsule filter tab

/**
 * One capsule tab: gold glow, tinted fill and gold stroke on the active pill, and a tap
 * haptic when an unselected pill is chosen. An optional icon precedes the single-line title,
 * and a positive [count] shows a badge (capped at "99+").
 *
 * [compact] narrows the horizontal insets.
 */
@Composable
fun FilterChipPill(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    count: Int = 0,
    compact: Boolean = false,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // One interaction source is shared by selectable and pressAlpha, so the press dimming follows
    // the same touches, and indication = null removes the default ripple.
    val src = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // Only the label color animates between states. The icon tint below switches at once.
    val labelColor by androidx.compose.animation.animateColorAsState(
        if (selected) c.chatsGoldText else c.chatsTextSecondary,
        springOrSnap(FalconMotion.snappy220()), label = "filterText",
    )
    // The glow comes before the clip, so it can draw outside the capsule. The fill and stroke come
    // after the clip and stay inside it.
    val chrome = if (selected) {
        Modifier
            // Gold glow, tinted fill and gold stroke mark the active pill.
            .glow(CircleShape, c.chatsGold.copy(alpha = 0.18f), 6.dp)
            .clip(CircleShape)
            .background(c.activeSegment)
            .border(1.dp, c.chatsGold.copy(alpha = 0.6f), CircleShape)
    } else {
        // An unselected pill gets no fill or stroke. The clip alone gives it a rounded shape.
        Modifier.clip(CircleShape)
    }
    // Modifier order matters here: padding comes after the chrome, so the fill and border cover
    // the padded area, and the 40dp minimum height applies to the whole tab. Tapping the already
    // selected pill does nothing at all: no haptic and no onClick.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = 40.dp)
            .selectable(
                selected = selected,
                interactionSource = src,
                indication = null,
                role = androidx.compose.ui.semantics.Role.Tab,
                onClick = { if (!selected) { FalconHaptics.tap(haptics); onClick() } },
            )
            .pressAlpha(src)
            .then(chrome)
            .padding(
                horizontal = if (compact) 10.dp else 14.dp,
                vertical = 8.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description because the title text beside it carries the
        // label.
        if (icon != null) Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (selected) c.chatsGold else c.chatsTextSecondary,
        )
        Text(
            text = title,
            color = labelColor,
            maxLines = 1,
            style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
        )
        // A zero or negative count shows no badge. 7 shows "7", 99 shows "99", and 100 or more
        // shows "99+".
        if (count > 0) {
            // The 20dp minimum size keeps a single-digit badge circular, and the 5dp side padding
            // lets "99+" stretch it into a capsule.
            Box(
                modifier = Modifier
                    .defaultMinSize(minWidth = 20.dp, minHeight = 20.dp)
                    .clip(CircleShape)
                    .background(c.chatsMissed)
                    .padding(horizontal = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (count > 99) "99+" else "$count",
                    color = Color.White,
                    maxLines = 1,
                    style = FalconType.caption1.copy(fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}
