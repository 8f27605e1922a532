/*
 * Renders the collage capture UI in Compose: an overlay that fills layout cells with captured
 * bitmaps, a picker row of layout thumbnails, and small drawn glyphs. Every drawing turns layout
 * cells into pixel rects through StoryCollageGeometry.rect for its own canvas size and gap, so the
 * overlay, the thumbnails and the glyph share the same proportions at different scales. The
 * overlay expects pieces in cell order: piece i fills cell i, and the number of pieces decides
 * which cell is next. The picker lists every layout and reports taps through onSelect, while the
 * selected layout is kept by the caller.
 */
package org.lorvavex.app.ui.stories.camera

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Draws the collage cells over the screen: captured [pieces] fill their cells in order, the next
 * free cell gets a gold outline, later cells are dimmed, and everything outside the cells is
 * covered by an opaque scrim. Shows a spinner while [busy].
 */
@Composable
fun StoryCollageOverlay(
    layout: StoryCollageLayout,
    pieces: List<Bitmap>,
    busy: Boolean,
    modifier: Modifier = Modifier,
) {
    val gold = StoryDark.gold
    Box(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            // The gap is derived from the canvas width and passed to every rect call, so cell
            // spacing scales with the screen.
            val gap = StoryCollageGeometry.screenGap(size.width)
            // The rects are computed once per draw pass and reused for both the cells and the
            // scrim, so the cut-outs always match the cells.
            val rects = layout.cells.map { StoryCollageGeometry.rect(it, size.width, size.height, gap) }
            // The index is compared with pieces.size to pick a style. For example, with 4 cells
            // and 2 pieces, cells 0 and 1 show bitmaps, cell 2 gets the gold outline and cell 3 is
            // dimmed. Once the pieces fill every cell, no outline is drawn. Pieces beyond the cell
            // count are never drawn, because iteration runs over the rects.
            rects.forEachIndexed { index, r ->
                if (index < pieces.size) {
                    val bitmap = pieces[index]
                    // Drawing a recycled Bitmap throws on Android, so such a cell is skipped.
                    // Because the scrim never covers cells, the cell is left unpainted.
                    if (!bitmap.isRecycled) {
                        // The whole bitmap is scaled into the cell with no cropping, so a bitmap
                        // whose aspect differs from the cell is stretched. Each side is kept at
                        // least 1 pixel so a degenerate cell still gets a valid size.
                        drawImage(
                            image = bitmap.asImageBitmap(),
                            srcOffset = IntOffset.Zero,
                            srcSize = IntSize(bitmap.width, bitmap.height),
                            dstOffset = IntOffset(r.left.roundToInt(), r.top.roundToInt()),
                            dstSize =
                                IntSize(
                                    r.width.roundToInt().coerceAtLeast(1),
                                    r.height.roundToInt().coerceAtLeast(1),
                                ),
                        )
                    }
                } else if (index == pieces.size) {
                    // The stroke is centred on the cell edge, so half of its 2dp lies outside the
                    // cell. That outer half is then painted over by the scrim.
                    drawRect(
                        color = gold,
                        topLeft = Offset(r.left, r.top),
                        size = Size(r.width, r.height),
                        style = Stroke(width = 2.dp.toPx()),
                    )
                } else {
                    // Cells after the next free one get a translucent black fill, so they read as
                    // not yet reachable.
                    drawRect(
                        color = Color.Black.copy(alpha = 0.62f),
                        topLeft = Offset(r.left, r.top),
                        size = Size(r.width, r.height),
                    )
                }
            }
            // Even-odd fill: the full canvas minus the cells, so only the gaps and margins are covered.
            val scrim =
                Path().apply {
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(0f, 0f, size.width, size.height))
                    // Under even-odd, a point inside one cell lies inside two rects and stays
                    // unfilled. This relies on cells not overlapping, since a point inside two
                    // cells would lie inside three rects and be filled again.
                    rects.forEach { r -> addRect(Rect(r.left, r.top, r.right, r.bottom)) }
                }
            // The scrim is drawn last, so it covers anything that spills outside the cells,
            // including the outer half of the gold outline.
            drawPath(scrim, Color(0xFF0D0D0F))
        }
        // The spinner sits in the Box above the canvas, centred, and does not block the drawing
        // beneath it.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).size(28.dp),
                color = StoryDark.text,
                strokeWidth = 3.dp,
            )
        }
    }
}

/** A pill-shaped row of layout thumbnails; tapping one gives haptic feedback and calls [onSelect]. */
@Composable
fun StoryCollageLayoutPicker(
    selected: StoryCollageLayout,
    onSelect: (StoryCollageLayout) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The haptics handle is remembered once and handed to FalconHaptics.tap on each tap.
    val haptics = rememberHaptics()
    Row(
        modifier =
            modifier
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .border(1.dp, StoryDark.divider, CircleShape)
                .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The enum's declaration order is the picker order. A new layout value adds a thumbnail
        // here and also needs a branch in collageLayoutTitle.
        StoryCollageLayout.entries.forEach { layout ->
            val isSelected = layout == selected
            // The title becomes the content description, since the thumbnail itself has no text.
            val title = stringResource(collageLayoutTitle(layout))
            Box(
                modifier =
                    Modifier
                        .width(44.dp)
                        .height(48.dp)
                        .pointerInput(layout) {
                            // Only taps are detected, and the haptic fires before onSelect is
                            // called.
                            detectTapGestures(
                                onTap = {
                                    FalconHaptics.tap(haptics)
                                    onSelect(layout)
                                },
                            )
                        }
                        .semantics { contentDescription = title },
                contentAlignment = Alignment.Center,
            ) {
                StoryCollageThumbnail(layout, isSelected)
            }
        }
    }
}

/** The cells of [layout] as a small rounded-rect path; the accent gradient when [selected]. */
@Composable
private fun StoryCollageThumbnail(
    layout: StoryCollageLayout,
    selected: Boolean,
) {
    val gradient = StoryDark.accentGradient
    val idle = StoryDark.text.copy(alpha = 0.6f)
    // Unselected thumbnails get a transparent ring, so the border is always present and only its
    // color changes.
    val ring = if (selected) StoryDark.gold.copy(alpha = 0.9f) else Color.Transparent
    Box(
        modifier = Modifier.size(27.dp, 43.dp).border(1.5.dp, ring, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The canvas is 21x37dp inside a 27x43dp box, which leaves 3dp on each side within the
        // ring.
        Canvas(Modifier.size(21.dp, 37.dp)) {
            // A fixed 2dp gap is used here instead of the screen gap, because the thumbnail is
            // only a few dp across.
            val rects = layout.cells.map { StoryCollageGeometry.rect(it, size.width, size.height, 2.dp.toPx()) }
            val path =
                Path().apply {
                    rects.forEach { r ->
                        addRoundRect(
                            RoundRect(
                                Rect(r.left, r.top, r.right, r.bottom),
                                CornerRadius(1.5.dp.toPx()),
                            ),
                        )
                    }
                }
            // The selected thumbnail fills the whole path with the accent gradient. Idle ones use
            // the text color at 60% alpha.
            if (selected) {
                drawPath(path, gradient)
            } else {
                drawPath(path, idle)
            }
        }
    }
}

/**
 * Maps each layout to its title string resource. The when is exhaustive, so adding a layout fails
 * to compile until it is mapped here.
 */
fun collageLayoutTitle(layout: StoryCollageLayout): Int =
    when (layout) {
        StoryCollageLayout.Stacked -> R.string.stories_collage_layout_2v
        StoryCollageLayout.SideBySide -> R.string.stories_collage_layout_2h
        StoryCollageLayout.Three -> R.string.stories_collage_layout_3
        StoryCollageLayout.Four -> R.string.stories_collage_layout_4
        StoryCollageLayout.Six -> R.string.stories_collage_layout_6
    }

/**
 * A compact collage glyph: the cells of the four-cell layout drawn as a rounded fill path.
 * [active] tints it gold; otherwise it uses the regular text color.
 */
@Composable
fun StoryCollageGlyph(
    active: Boolean,
    size: Dp = 17.dp,
) {
    // Gold marks the glyph as active. Otherwise it uses the regular text color.
    val color = if (active) StoryDark.gold else StoryDark.text
    Canvas(Modifier.size(size)) {
        drawCollageGlyph(color)
    }
}

private fun DrawScope.drawCollageGlyph(color: Color) {
    val gap = 2.dp.toPx()
    // The glyph always uses the Four layout's cells with a fixed 2dp gap, whatever layout is
    // selected.
    val rects = StoryCollageLayout.Four.cells.map { StoryCollageGeometry.rect(it, size.width, size.height, gap) }
    val path =
        Path().apply {
            rects.forEach { r ->
                addRoundRect(
                    RoundRect(
                        Rect(r.left, r.top, r.right, r.bottom),
                        CornerRadius(1.5.dp.toPx()),
                    ),
                )
            }
        }
    drawPath(path, color)
}

/**
 * A phone outline with a lens dot — the "dual camera" capture button glyph, drawn rather than a
 * font icon. Tinted by [tint].
 */
@Composable
fun StoryDualCameraGlyph(
    width: Dp = 15.dp,
    height: Dp = 22.dp,
    tint: Color = StoryDark.text,
) {
    Canvas(Modifier.size(width, height)) {
        val stroke = 1.8.dp.toPx()
        // Inset by half the stroke width so the outline stays inside the canvas.
        val inset = stroke / 2f
        // The size shrinks by the full stroke, which is half on each side. With the defaults of
        // 15x22dp and a 1.8dp stroke, the rect is 13.2x20.2dp placed at 0.9dp.
        drawRoundRect(
            color = tint,
            topLeft = Offset(inset, inset),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(4.dp.toPx()),
            style = Stroke(width = stroke),
        )
        // The lens sits at a fixed 7dp offset no matter the width or height. Its 3.5dp radius
        // spans 3.5dp to 10.5dp, which fits the default 15dp width, but a narrower or shorter
        // glyph can clip it.
        drawCircle(
            color = tint,
            radius = 3.5.dp.toPx(),
            center = Offset(7.dp.toPx(), 7.dp.toPx()),
        )
    }
}
