package org.lorvavex.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.ReactionPanel
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.design.rememberHaptics

@Composable
fun MessageLayer(
    target: LayerTarget,
    message: Message,
    myId: String?,
    plan: MessageMenuPlan,
    /** Number of photos in the message's album, handed to the menu. */
    albumCount: Int,
    /** Quick reactions; empty hides the reaction bar, leaving only the menu. */
    bar: List<String>,
    /** Recently used emoji, shown in the emoji panel. */
    recent: List<String>,
    onReact: (String) -> Unit,
    onSearchEmoji: () -> Unit,
    onItem: (MessageMenuItem) -> Unit,
    onClose: (Boolean) -> Unit,
    /** What the bar's "more" button opens; [ReactionPanel.None] hides the button. */
    panel: ReactionPanel = ReactionPanel.Catalog,
    editedLabel: String? = null,
    saveCount: Int = 0,
    saveVideo: Boolean = false,
) {
    val colors = Falcon.colors
    val density = LocalDensity.current
    val config = LocalConfiguration.current
    val haptics = rememberHaptics()

    // With animations disabled every animatable starts at its final value.
    val still = animationsDisabled()

    val shortScreen = config.screenHeightDp < 700
    val tightScreen = config.screenWidthDp < 380
    val compactItems = shortScreen || tightScreen
    val rowItemSize = if (compactItems) 40.dp else 44.dp
    val rowItemSizeLarge = if (compactItems) 44.dp else 48.dp
    val emojiSize = if (compactItems) 28f else 30f
    // Below 500dp of height, rows shrink to 38dp.
    val menuRowHeight = when {
        config.screenHeightDp < 500 -> 38.dp
        shortScreen -> 44.dp
        else -> 48.dp
    }
    val hasBar = bar.isNotEmpty()
    val rotateScope = rememberCoroutineScope()

    val appear = remember { Animatable(0f) }
    // When animations are disabled, these animations start finished. appear still starts at 0 and
    // is snapped to 1 below.
    val popIn = remember { Animatable(if (still) 1f else 0f) }
    val lift = remember { Animatable(if (still) 1f else 0f) }
    // Guards against a second close while the exit animation runs.
    var closing by remember { mutableStateOf(false) }
    // The emoji panel replaces the reaction bar and hides the menu.
    var emojiOpen by remember { mutableStateOf(false) }
    var justReacted by remember { mutableStateOf<String?>(null) }

    // The layer fades out first and reports once the exit finishes. Later calls are ignored.
    fun close(acted: Boolean) {
        if (closing) return
        closing = true
        rotateScope.launch {
            appear.animateTo(0f)
            onClose(acted)
        }
    }

    appear.let { appear ->
        LaunchedEffect(Unit) {
            // appear runs in its own coroutine so it animates alongside lift and popIn.
            launch {
                if (still) appear.snapTo(1f) else appear.animateTo(1f)
            }
            if (!still) {
                launch { lift.animateTo(1f) }
                // A damping ratio below 1 lets the pop-in overshoot slightly before settling.
                popIn.animateTo(1f, spring(dampingRatio = 0.78f, stiffness = 385f))
            }
        }
    }

    // Back first collapses the emoji panel; otherwise it closes the layer.
    val dismiss: () -> Unit = remember(rotateScope, appear, onClose) {
        {
            if (emojiOpen) {
                emojiOpen = false
            } else {
                close(false)
            }
        }
    }
    BackHandler(enabled = !closing, onBack = dismiss)
    // When the app stops, the layer closes at once without the exit animation.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        if (!closing) {
            closing = true
            onClose(false)
        }
    }
    // A change of the screen size while the layer is open closes it once.
    val entered = config.screenWidthDp to config.screenHeightDp
    // This is the size when the layer opened. It is kept across recompositions and compared with
    // every later size.
    val seen = remember { entered }
    LaunchedEffect(entered) {
        if (entered != seen && !closing) {
            closing = true
            onClose(false)
        }
    }

    // Emoji this user already put on the message.
    val reactions = message.reactions
    val mine = remember(reactions, myId) {
        reactions.filter { reaction ->
            reaction.userId == myId
        }
            .map { reaction ->
                reaction.emoji
            }
            .toSet()
    }

    // Reacting is the only path that closes with true. Reacting while closing does nothing.
    val react: (String) -> Unit = remember(haptics, onReact, rotateScope, appear, onClose) {
        { emoji ->
            if (!closing) {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                justReacted = emoji
                onReact(emoji)
                close(true)
            }
        }
    }

    val pane = stringResource(R.string.msglayer_pane)
    val dimAlpha = if (colors.isDark) 0.82f else 0.55f
    val edgePx = with(density) { 8.dp.toPx() }
    val gapPx = with(density) { 8.dp.toPx() }
    val barHeightPx = with(density) { 52.dp.toPx() }
    val noPanel = panel is ReactionPanel.None
    // For example, six reactions at 44dp plus the more button give 6 + 264 + 38 + 9 = 317dp.
    // Without the button the width is 279dp.
    val barWidthPx = with(density) {
        (6.dp + rowItemSize * bar.size + (if (!noPanel) 4.dp + 34.dp else 0.dp) + 9.dp).toPx()
    }
    val menuWidthPx = with(density) { 250.dp.toPx() }
    val panelHeightPx = with(density) { 360.dp.toPx() }
    // Without a snapshot the real bubble is shown through a rounded hole in the dim.
    val holeRadius: Float? = if (target.snapshot == null) with(density) { 16.dp.toPx() } else null

    var hole by remember { mutableStateOf<Rect?>(null) }

    val layerModifier = Modifier
        .semantics {
            paneTitle = pane
            isTraversalGroup = true
        }
        .testTag("msglayer")

    val measurePolicy = remember(
        menuWidthPx, edgePx, bar, target, barWidthPx, barHeightPx, gapPx, panel, density, panelHeightPx, lift,
    ) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            // This is the width inside both edges, never negative, and it caps the top slot and
            // the menu.
            val room = (width - 2 * edgePx).roundToInt().coerceAtLeast(0)
            val bounds = target.bounds
            // The content always emits exactly four children in this order: dim, bubble, top (bar,
            // panel or nothing) and menu. Spacers hold empty slots so these indices stay fixed.
            val dim = measurables[0].measure(Constraints.fixed(width, height))
            val bubble = measurables[1].measure(
                Constraints.fixed(
                    bounds.width.roundToInt().coerceAtLeast(0),
                    bounds.height.roundToInt().coerceAtLeast(0),
                )
            )
            // The emoji panel may use the whole room and up to 360dp of height. The bar is capped
            // to its own computed width.
            val top = measurables[2].measure(
                if (emojiOpen) {
                    Constraints(maxWidth = room, maxHeight = panelHeightPx.roundToInt())
                } else {
                    Constraints(maxWidth = minOf(barWidthPx.roundToInt(), room), maxHeight = barHeightPx.roundToInt())
                }
            )
            // The menu width is capped, but its height is not.
            val menu = measurables[3].measure(Constraints(maxWidth = minOf(menuWidthPx.roundToInt(), room)))
            // A zero-height slot adds no gap, so an empty bar or menu reserves no space.
            val above = if (top.height == 0) 0f else top.height + gapPx
            val below = if (menu.height == 0) 0f else menu.height + gapPx
            // The bubble is lifted from its place in the chat to where bar and menu fit.
            val fittedTop = bounds.top.coerceIn(
                edgePx + above,
                maxOf(edgePx + above, height - edgePx - below - bounds.height),
            )
            // lift runs from 0 to 1, moving the bubble from its place in the chat to the fitted
            // top.
            val bubbleTop = bounds.top + (fittedTop - bounds.top) * lift.value
            fun alignedX(itemWidth: Int): Int {
                val x = if (target.trailing) bounds.right - itemWidth else bounds.left
                // A trailing bubble aligns the item's right edge with its own. The maxOf keeps the
                // range valid when the item is wider than the room between the edges.
                return x.coerceIn(edgePx, maxOf(edgePx, width - edgePx - itemWidth)).roundToInt()
            }
            layout(width, height) {
                // This records where the bubble is drawn, so the dim can cut its hole there.
                hole = Rect(bounds.left, bubbleTop, bounds.right, bubbleTop + bounds.height)
                dim.place(0, 0)
                bubble.place(bounds.left.roundToInt(), bubbleTop.roundToInt())
                top.place(alignedX(top.width), (bubbleTop - above).roundToInt())
                menu.place(alignedX(menu.width), (bubbleTop + bounds.height + gapPx).roundToInt())
            }
        }
    }

    Layout(
        content = {
            Box(
                Modifier
                    .drawBehind {
                        // The dim fades with appear and is clamped to a valid alpha.
                        val alpha = (dimAlpha * appear.value).coerceIn(0f, 1f)
                        val rect = hole
                        if (holeRadius != null && rect != null) {
                            val path = Path().apply {
                                // With even-odd fill, the area inside both the full rect and the
                                // rounded rect is left unpainted, which makes the hole.
                                fillType = PathFillType.EvenOdd
                                addRect(Rect(Offset.Zero, size))
                                addRoundRect(RoundRect(rect, CornerRadius(holeRadius)))
                            }
                            drawPath(path, Color.Black, alpha = alpha)
                        } else {
                            drawRect(Color.Black, alpha = alpha)
                        }
                    }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // A tap outside behaves like back.
                        if (emojiOpen) {
                            emojiOpen = false
                        } else {
                            close(false)
                        }
                    }
                    .testTag("msglayer.dim")
            )
            if (target.snapshot != null) {
                Image(
                    bitmap = target.snapshot,
                    contentDescription = null,
                    modifier = Modifier
                        .graphicsLayer { alpha = (appear.value * 1.6f).coerceAtMost(1f) }
                        .testTag("msglayer.snapshot"),
                    contentScale = ContentScale.FillBounds,
                )
            } else {
                Spacer(Modifier)
            }
            if (!hasBar) {
                Spacer(Modifier)
            } else if (emojiOpen) {
                EmojiPanel(
                    recent,
                    mine,
                    react,
                    {
                        onSearchEmoji()
                        // Searching hands off and closes the layer as not acted on.
                        close(false)
                    },
                    (panel as? ReactionPanel.Only)?.emoji,
                )
            } else {
                ReactionBar(
                    bar,
                    mine,
                    justReacted,
                    rowItemSize,
                    rowItemSizeLarge,
                    emojiSize,
                    target.trailing,
                    { popIn.value },
                    { appear.value },
                    still,
                    react,
                    if (!noPanel) { { emojiOpen = true } } else null,
                )
            }
            if (emojiOpen) {
                Spacer(Modifier)
            } else {
                LayerMenu(
                    plan,
                    target.channel,
                    albumCount,
                    editedLabel,
                    saveCount,
                    saveVideo,
                    menuRowHeight,
                    target.trailing,
                    { popIn.value },
                    { appear.value },
                    still,
                    { item ->
                        onItem(item)
                        // Choosing a menu item closes the layer with false, even after the item's
                        // action runs.
                        close(false)
                    },
                )
            }
        },
        modifier = layerModifier,
        measurePolicy = measurePolicy,
    )
}
