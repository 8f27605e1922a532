/*
 * Renders a row of tappable phone sketches, one per launch mode, and reports the tapped mode
 * string through onPick. LaunchModePicker walks BotAppRules.MODES and builds one ModeCell for
 * each. Each cell is a clickable column holding a Canvas mockup and a label, and the mockup is
 * painted by drawPhone. The selection is not stored here: the caller passes mode in and must
 * update it from onPick before the highlight moves. Only "expanded" and "fullscreen" are matched
 * literally, and any other string is labelled and drawn as compact.
 */
package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.data.BotAppRules
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.shrinkWords

/**
 * Side-by-side phone mockups, one per launch mode in [BotAppRules.MODES], showing where the
 * Mini App opens: docked at the bottom (compact), stretched to the middle (expanded) or
 * full-screen (fullscreen). Tapping one picks that launch mode while [enabled]. Selection is a
 * gold frame + check.
 */
@Composable
fun LaunchModePicker(
    mode: String,
    enabled: Boolean,
    tagPrefix: String,
    onPick: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Each cell gets weight 1f, so all cells share the row width equally. Test tags take the
        // form "$tagPrefix.$m".
        BotAppRules.MODES.forEach { m ->
            val selected = m == mode
            // onClick checks enabled as well as clickable being disabled, so onPick is not called
            // while the picker is disabled.
            ModeCell(
                mode = m,
                selected = selected,
                enabled = enabled,
                modifier = Modifier.weight(1f).testTag("$tagPrefix.$m"),
                onClick = { if (enabled) onPick(m) },
            )
        }
    }
}

@Composable
private fun ModeCell(
    mode: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Falcon.colors
    // Unknown mode strings fall back to the compact label, which matches the else branch in
    // drawPhone.
    val label = stringResource(
        when (mode) {
            "expanded" -> R.string.botapp_mode_expanded
            "fullscreen" -> R.string.botapp_mode_fullscreen
            else -> R.string.botapp_mode_compact
        },
    )
    // clip comes before clickable so the press ripple stays inside the rounded corners.
    // Role.RadioButton together with the selected semantics lets accessibility services announce
    // each cell as a selectable option.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, role = Role.RadioButton, onClickLabel = label, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // TopEnd alignment places the check badge over the top-right corner of the phone drawing.
        Box(contentAlignment = Alignment.TopEnd) {
            val ringColor = colors.chatsGold
            // When selected, the frame and the sheet are both gold. When unselected, they use the
            // tertiary text colour faded to 0.6 and 0.45 alpha.
            val phoneStroke = if (selected) ringColor else colors.textTertiary.copy(alpha = 0.6f)
            val sheet = if (selected) ringColor else colors.textTertiary.copy(alpha = 0.45f)
            val screenBg = colors.surfaceTertiary
            // Padding applies before the draw, so the DrawScope inside is 46×88dp.
            Canvas(modifier = Modifier.width(54.dp).height(96.dp).padding(4.dp)) {
                drawPhone(mode = mode, frame = phoneStroke, sheet = sheet, screen = screenBg, stroke = if (selected) 3f else 2f)
            }
            if (selected) {
                Box(
                    modifier = Modifier.padding(2.dp).size(18.dp).clip(CircleShape).background(ringColor),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Check, contentDescription = null,
                        modifier = Modifier.size(13.dp), tint = colors.onAccent)
                }
            }
        }
        Text(
            label,
            style = FalconType.caption1,
            color = if (selected) colors.chatsGoldText else colors.textSecondary,
            autoSize = 12.sp.shrinkWords(0.6f),
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Layers are painted in order: the screen fill, a 25% black veil, the sheet, then the handle or
 * bar. The outline is painted last so it sits above everything else.
 */
private fun DrawScope.drawPhone(mode: String, frame: Color, sheet: Color, screen: Color, stroke: Float) {
    val r = CornerRadius(size.width * 0.18f, size.width * 0.18f)
    drawRoundRect(color = screen, cornerRadius = r)
    drawRoundRect(color = Color.Black.copy(alpha = 0.25f), cornerRadius = r)
    val margin = size.width * 0.08f
    // The sheet's top edge depends on the mode. For example, in the 88dp-tall area compact starts
    // at 44dp, expanded at about 14dp, and fullscreen at 0.
    val top = when (mode) {
        "expanded" -> size.height * 0.16f
        "fullscreen" -> 0f
        else -> size.height * 0.50f
    }
    // Fullscreen fills the whole screen with the sheet and ignores top. It draws a short bar near
    // the top-right instead of a drag handle.
    if (mode == "fullscreen") {
        drawRoundRect(color = sheet.copy(alpha = 0.75f), cornerRadius = r)
        val bar = Color.White.copy(alpha = 0.7f)
        drawRoundRect(color = bar, topLeft = Offset(size.width * 0.58f, size.height * 0.05f),
            size = Size(size.width * 0.30f, size.height * 0.05f),
            cornerRadius = CornerRadius(size.height * 0.025f))
    } else {
        // The sheet is inset by half the margin on the left, right and bottom. For example, with a
        // 46dp width the margin is about 3.7dp, so the sheet starts at x≈1.8dp and is about 42.3dp
        // wide.
        drawRoundRect(color = sheet.copy(alpha = 0.75f), topLeft = Offset(margin * 0.5f, top),
            size = Size(size.width - margin, size.height - top - margin * 0.5f),
            cornerRadius = CornerRadius(size.width * 0.14f, size.width * 0.14f))
        val handle = Color.White.copy(alpha = 0.7f)
        // The handle is centred horizontally, since 0.38 + 0.24/2 = 0.5 of the width, and it sits
        // just below the sheet's top.
        drawRoundRect(color = handle, topLeft = Offset(size.width * 0.38f, top + size.height * 0.025f),
            size = Size(size.width * 0.24f, size.height * 0.02f),
            cornerRadius = CornerRadius(size.height * 0.01f))
    }
    // The stroke value is treated as dp and converted to pixels, so 3f draws a 3dp outline.
    drawRoundRect(color = frame, cornerRadius = r, style = Stroke(width = stroke.dp.toPx()))
}
