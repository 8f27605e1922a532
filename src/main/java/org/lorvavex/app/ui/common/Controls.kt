/*
 * Two stateless Compose controls, a toggle switch and a segmented tab row, both coloured from
 * Falcon.colors. Each plays a haptic tap through FalconHaptics and then reports the user's choice
 * to the caller, who owns the value. The caller must pass the new checked or selected value back
 * in, or the control will not change on screen.
 */
package org.lorvavex.app.ui.common

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconMotion
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.glow
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.shrink
import org.lorvavex.app.design.springOrSnap

// Capsule switch with a white thumb that slides across the track.
@Composable
fun FalconSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // Fixed geometry for the switch: the thumb's travel is the track width minus the knob and both
    // paddings, so 51 - 27 - 2*2 = 20dp.
    val trackW = 51.dp
    val trackH = 31.dp
    val knob = 27.dp
    val pad = 2.dp

    // Off-track colour: dark grey in dark mode, light grey otherwise.
    val trackOff = if (c.isDark) Color(0xFF39393D) else Color(0xFFE9E9EA)
    // When disabled, the chosen track colour is drawn at half alpha further down, and toggling is
    // switched off.
    val track = if (checked) c.accent else trackOff

    // The offset is measured inside the padded content area. At 0dp the knob sits 2dp from the
    // left edge, and at 20dp it sits 2dp from the right edge. Motion between the two uses the spec
    // returned by springOrSnap.
    val thumbX by animateDpAsState(
        targetValue = if (checked) trackW - knob - pad * 2 else 0.dp,
        animationSpec = springOrSnap(FalconMotion.snappy250()),
        label = "switchThumb",
    )

    // The size is applied after the caller's modifier. Clipping comes before the background so the
    // colour is rounded. Padding comes after toggleable, so the whole track, padding included,
    // takes the tap.
    Box(
        modifier = modifier
            .size(trackW, trackH)
            .clip(CircleShape)
            .background(if (enabled) track else track.copy(alpha = 0.5f))
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = { FalconHaptics.tap(haptics); onCheckedChange(it) },
            )
            .padding(pad),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The glow is applied before the clip, so whatever it draws is not cut off by the knob's
        // circular clip.
        Box(
            modifier = Modifier
                .offset(x = thumbX)
                .size(knob)
                .glow(CircleShape, Color.Black.copy(alpha = 0.15f), 4.dp, 2.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

// Full-width capsule segmented control with an accent pill behind the selected item.
@Composable
fun FalconSegmented(
    items: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // An empty list draws nothing. rememberHaptics is still called first, so it runs on every
    // composition regardless of the list.
    if (items.isEmpty()) return
    // Limit how far the system font scale enlarges the segment labels.
    CapFontScale(1.24f) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(c.surfaceTertiary)
                .padding(2.dp)
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A selected index outside 0 until items.size, such as -1, leaves every tab
            // unhighlighted and every tab clickable.
            items.forEachIndexed { i, label ->
                val isSel = i == selected
                // weight(1f) gives each tab an equal share of the row's width. With three items,
                // each tab gets one third after the 2dp inner padding.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minHeight = 32.dp)
                        .clip(CircleShape)
                        .background(if (isSel) c.accent else Color.Transparent)
                        .selectable(
                            selected = isSel,
                            role = Role.Tab,
                            onClick = {
                                if (!isSel) {
                                    // Only runs for an unselected tab, so tapping the current tab
                                    // gives no haptic and no onSelect call.
                                    FalconHaptics.tap(haptics); onSelect(i)
                                }
                            },
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The autoSize steps the style's 14.sp down to 80% when the label doesn't fit.
                    Text(
                        text = label,
                        color = if (isSel) c.onAccent else c.textSecondary,
                        autoSize = shrink(14.sp, 0.8f),
                        maxLines = 1,
                        style = FalconType.subheadline.copy(
                            fontSize = 14.sp,
                            fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                    )
                }
            }
        }
    }
}
