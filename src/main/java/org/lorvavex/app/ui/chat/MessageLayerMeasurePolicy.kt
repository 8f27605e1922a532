/*
 * Measures and places the message overlay. Each pass asks layoutMessageLayer for the geometry,
 * writes it into the shared geometry state, then measures every slot at a fixed size taken from
 * that geometry and places it. The shared panelOpen state switches slot 2 from the reaction bar to
 * the emoji panel. While panelOpen is set, the menu is shrunk to nothing and left unplaced. The
 * bubble's vertical position is blended between its resting spot and its shifted spot by the lift
 * animation's progress.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import org.lorvavex.app.data.ReactionPanel

/**
 * Slots: 0 backdrop, 1 message bubble, 2 reaction bar or emoji panel, 3 menu.
 * Sizes and positions of all slots come from [layoutMessageLayer].
 */
class MessageLayerMeasurePolicy(
    private val menuMaxW: Float,
    private val margin: Float,
    private val barItems: List<String>,
    private val target: LayerTarget,
    private val barWidth: Float,
    private val barHeight: Float,
    private val gap: Float,
    private val panel: ReactionPanel,
    private val panelMaxHeight: Float,
    private val panelOpen: MutableState<Boolean>,
    private val geometry: MutableState<LayerLayout?>,
    private val density: Density,
    private val lift: Animatable<Float, AnimationVector1D>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()
        // Menu width is capped by menuMaxW and by the width left after both margins, and never
        // goes below 0. For example, cw 300, margin 16 and menuMaxW 280 give min(280, 268) = 268.
        val maxMenuW = min(menuMaxW, cw - margin * 2f).coerceAtLeast(0f)
        // While the reaction panel is open the menu isn't shown, so it takes no height.
        val menuHeightNow = if (panelOpen.isPanelOpen()) {
            0
        } else {
            // The menu's height at the capped width is reserved up front, so the layout can fit
            // the menu before it is measured.
            measurables[3].maxIntrinsicHeight(maxMenuW.roundToInt())
        }
        // No bar height is reserved when there are no bar items, and shifting is allowed only when
        // the target has a snapshot.
        val laid = layoutMessageLayer(
            LayerInput(
                width = cw,
                height = ch,
                topInset = target.topInset,
                bottomInset = target.bottomInset,
                feed = target.feed,
                frame = target.frame,
                trailing = target.trailing,
                barWidth = min(barWidth, cw - margin * 2f),
                barHeight = if (barItems.isNotEmpty()) barHeight else 0f,
                menuWidth = maxMenuW,
                menuHeight = menuHeightNow.toFloat(),
                margin = margin,
                gap = gap,
                canShift = target.snapshot != null,
            )
        )
        // This is written before the null check, so a failed layout also clears the shared
        // geometry to null.
        geometry.value = laid

        val backdrop = measurables[0].measure(Constraints.fixed(constraints.maxWidth, constraints.maxHeight))
        // With no geometry, only the backdrop is placed, and the other slots are not measured at
        // all.
        if (laid == null) {
            return layout(constraints.maxWidth, constraints.maxHeight) {
                backdrop.place(0, 0)
            }
        }

        val bubble = measurables[1].measure(
            Constraints.fixed(laid.visible.width.roundToInt(), laid.visible.height.roundToInt())
        )
        val bar = laid.bar
        val open = panelOpen.isPanelOpen()
        val emojiRect = if (open && bar != null) {
            // An emoji-only panel is sized to its content; otherwise it takes the full max height.
            val emojiPanel = (panel as? ReactionPanel.Only)?.emoji
            // The emoji count, 12 dp padding and 40 dp minimum cells are converted with the
            // policy's own density, not the measure scope's.
            val panelHeight = emojiPanel?.let {
                val policyDensity = this@MessageLayerMeasurePolicy.density
                val paddingPx = with(policyDensity) { 12.dp.toPx() }
                onlyPanelHeight(
                    count = it.size,
                    innerWidth = bar.width - paddingPx,
                    minCell = with(policyDensity) { 40.dp.toPx() },
                    pad = paddingPx,
                )
            }
            layoutEmojiPanel(
                bar = bar,
                height = ch,
                topInset = target.topInset,
                bottomInset = target.bottomInset,
                margin = margin,
                maxHeight = panelHeight?.coerceAtMost(panelMaxHeight) ?: panelMaxHeight,
            )
        } else {
            null
        }
        // Slot 2 is always measured: at the panel rect, at the bar rect, or at 0×0 when neither
        // exists.
        val barOrPanel = when {
            emojiRect != null -> measurables[2].measure(
                Constraints.fixed(emojiRect.width.roundToInt(), emojiRect.height.roundToInt())
            )
            bar != null -> measurables[2].measure(
                Constraints.fixed(bar.width.roundToInt(), bar.height.roundToInt())
            )
            else -> measurables[2].measure(Constraints.fixed(0, 0))
        }
        val menu = if (panelOpen.isPanelOpen()) {
            measurables[3].measure(Constraints.fixed(0, 0))
        } else {
            measurables[3].measure(
                Constraints.fixed(
                    laid.menu.width.roundToInt(),
                    laid.menu.height.roundToInt().coerceAtLeast(0),
                )
            )
        }

        return layout(constraints.maxWidth, constraints.maxHeight) {
            backdrop.place(0, 0)
            // Shift is scaled by lift progress: shift 120 at lift 0.5 puts the bubble 60 px above
            // visible.top. Because lift.value is read during placement, its changes re-run
            // placement only.
            val bubbleTop = laid.visible.top - laid.shift * lift.value
            bubble.place(laid.visible.left.roundToInt(), bubbleTop.roundToInt())
            if (emojiRect != null) {
                barOrPanel.place(emojiRect.left.roundToInt(), emojiRect.top.roundToInt())
            } else if (bar != null) {
                // The bar gets zIndex 1 so it draws above the bubble and the menu.
                barOrPanel.place(bar.left.roundToInt(), bar.top.roundToInt(), zIndex = 1f)
            }
            if (!panelOpen.isPanelOpen()) {
                menu.place(laid.menu.left.roundToInt(), laid.menu.top.roundToInt())
            }
        }
    }
}

/**
 * Each call reads the state afresh, so changes to panelOpen are picked up by measurement.
 */
private fun MutableState<Boolean>.isPanelOpen(): Boolean = value
