/*
 * Shows a full-screen overlay for one chat message: a dim backdrop, the message bubble, a reaction
 * bar or emoji panel above it, and an action menu below it. MessageLayer holds the shared state:
 * the appear, popIn and lift animations, the closing guard and whether the emoji panel is open. It
 * passes read-only lambdas of the animation values down to ReactionBar and LayerMenu, so they
 * animate in their graphics layers. A custom Layout measures four slots by index, lifts the bubble
 * so the top slot and the menu fit on screen, and records the bubble's rectangle so the dim can
 * cut a hole. Every exit path first checks and sets one closing flag, so these paths report
 * onClose at most once.
 */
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
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.TextStyle
import kotlin.comparisons.minOf
import org.lorvavex.app.design.fixedSp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import org.lorvavex.app.design.CapFontScale
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Schedule

/**
 * Draws the layer over the chat for target. onClose gets true only when a reaction was picked. It
 * gets false for back, a tap on the dim, a menu item, the emoji search, ON_STOP or a change of
 * screen size.
 */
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

    // Screens under 700dp tall or under 380dp wide get the smaller reaction cells and emoji. A
    // 360x640dp screen, for example, is compact on both counts and uses 40dp cells with 28sp
    // emoji.
    val shortScreen = config.screenHeightDp < 700
    val tightScreen = config.screenWidthDp < 380
    val compactItems = shortScreen || tightScreen
    val rowItemSize = if (compactItems) 40.dp else 44.dp
    val rowItemSizeLarge = if (compactItems) 44.dp else 48.dp
    val emojiSize = if (compactItems) 28f else 30f
    // Menu rows shrink in two steps with screen height. Under 500dp they are 38dp, which also
    // gives them the smaller vertical padding in LayerMenuRow.
    val menuRowHeight = when {
        config.screenHeightDp < 500 -> 38.dp
        shortScreen -> 44.dp
        else -> 48.dp
    }
    // An empty bar leaves the top slot as a zero-height Spacer, so the layout adds no gap above
    // the bubble and the emoji panel can never be opened.
    val hasBar = bar.isNotEmpty()
    val rotateScope = rememberCoroutineScope()

    // appear drives the dim, the snapshot and the alpha of both bar and menu. It starts at 0 in
    // every case, and the launch effect below either snaps or animates it to 1.
    val appear = remember { Animatable(0f) }
    // popIn scales the bar and menu in. lift moves the bubble from its place in the chat to its
    // fitted place in the layout.
    val popIn = remember { Animatable(if (still) 1f else 0f) }
    val lift = remember { Animatable(if (still) 1f else 0f) }
    // Guards against a second close while the exit animation runs.
    var closing by remember { mutableStateOf(false) }
    // The emoji panel replaces the reaction bar and hides the menu.
    var emojiOpen by remember { mutableStateOf(false) }
    // The emoji last tapped. ReactionBar enlarges that one emoji while the exit fade runs.
    var justReacted by remember { mutableStateOf<String?>(null) }

    // Runs the exit. The first call sets closing, fades appear back to 0 and only then reports
    // onClose(acted). Any later call returns at once.
    fun close(acted: Boolean) {
        if (closing) return
        closing = true
        rotateScope.launch {
            appear.animateTo(0f)
            onClose(acted)
        }
    }

    // appear runs in its own child coroutine so it fades in alongside the lift, while popIn's
    // spring runs in the effect's body. With animations off, only appear is set, by snapping it to
    // 1.
    appear.let { appear ->
        LaunchedEffect(Unit) {
            launch {
                if (still) appear.snapTo(1f) else appear.animateTo(1f)
            }
            if (!still) {
                launch { lift.animateTo(1f) }
                // A damping ratio below 1 lets the pop-in overshoot slightly before it settles at
                // 1.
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
    // Once closing is set the back handler is disabled, so back presses during the exit fade are
    // not taken by this layer.
    BackHandler(enabled = !closing, onBack = dismiss)
    // On ON_STOP the layer calls onClose(false) directly instead of going through close, so no
    // exit fade is run first.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        if (!closing) {
            closing = true
            onClose(false)
        }
    }
    // A change of the screen size while the layer is open closes it once.
    val entered = config.screenWidthDp to config.screenHeightDp
    // Holds the size seen at first composition. When the configuration changes, entered changes
    // too, and a pair that differs ends the layer without the fade.
    val seen = remember { entered }
    LaunchedEffect(entered) {
        if (entered != seen && !closing) {
            closing = true
            onClose(false)
        }
    }

    // Emoji this user already put on the message.
    val reactions = message.reactions
    // Rebuilt only when the reaction list or myId changes. Being a set, an emoji this user has in
    // the list twice counts once.
    val mine = remember(reactions, myId) {
        reactions.filter { reaction ->
            reaction.userId == myId
        }
            .map { reaction ->
                reaction.emoji
            }
            .toSet()
    }

    // Picking an emoji gives a long-press haptic, marks the emoji for the flash, reports it and
    // closes with acted true. Taps after closing has started do nothing.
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
    // Edge margin and gap in pixels; with a density of 2, both are 16px.
    val edgePx = with(density) { 8.dp.toPx() }
    val gapPx = with(density) { 8.dp.toPx() }
    // The bar's slot is held to 52dp of height, while the open panel may take up to 360dp.
    val barHeightPx = with(density) { 52.dp.toPx() }
    val noPanel = panel is ReactionPanel.None
    // Matches the bar's content: 6dp start padding, one cell per emoji, then the 4dp spacer and
    // 34dp more button when a panel exists, then 9dp end padding. Six emoji at 44dp with a panel
    // give 6 + 264 + 38 + 9 = 317dp.
    val barWidthPx = with(density) {
        (6.dp + rowItemSize * bar.size + (if (!noPanel) 4.dp + 34.dp else 0.dp) + 9.dp).toPx()
    }
    val menuWidthPx = with(density) { 250.dp.toPx() }
    val panelHeightPx = with(density) { 360.dp.toPx() }
    // Without a snapshot the real bubble is shown through a rounded hole in the dim.
    val holeRadius: Float? = if (target.snapshot == null) with(density) { 16.dp.toPx() } else null

    // Written during placement and read by the dim's draw, so the hole follows the bubble's shown
    // position.
    var hole by remember { mutableStateOf<Rect?>(null) }

    val layerModifier = Modifier
        .semantics {
            paneTitle = pane
            isTraversalGroup = true
        }
        .testTag("msglayer")

    // Slots are read by index: 0 is the dim, 1 the bubble, 2 the bar or panel, 3 the menu. The
    // content below keeps that order, using Spacers for empty slots. emojiOpen and lift are state
    // read while measuring and placing, so changes to them rerun this policy.
    val measurePolicy = remember(
        menuWidthPx, edgePx, bar, target, barWidthPx, barHeightPx, gapPx, panel, density, panelHeightPx, lift,
    ) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            // Width left between the two edge margins, clamped to 0 on a very narrow layer.
            val room = (width - 2 * edgePx).roundToInt().coerceAtLeast(0)
            val bounds = target.frame
            // The dim is stretched to the whole layer and placed first, so it takes every tap that
            // misses the other slots.
            val dim = measurables[0].measure(Constraints.fixed(width, height))
            // The bubble slot is sized exactly to the message's frame, with negative sizes clamped
            // to 0.
            val bubble = measurables[1].measure(
                Constraints.fixed(
                    bounds.width.roundToInt().coerceAtLeast(0),
                    bounds.height.roundToInt().coerceAtLeast(0),
                )
            )
            // The open panel may use the full room width. The bar is held to its computed width,
            // trimmed to room on a narrow screen.
            val top = measurables[2].measure(
                if (emojiOpen) {
                    Constraints(maxWidth = room, maxHeight = panelHeightPx.roundToInt())
                } else {
                    Constraints(maxWidth = minOf(barWidthPx.roundToInt(), room), maxHeight = barHeightPx.roundToInt())
                }
            )
            // The menu width is capped, and its height to the screen space inside both edges left
            // by the top slot and the bubble; a longer menu scrolls.
            val menu = measurables[3].measure(
                Constraints(
                    maxWidth = minOf(menuWidthPx.roundToInt(), room),
                    maxHeight = (height - 2 * edgePx - (if (top.height == 0) 0f else top.height + gapPx) -
                        bounds.height - gapPx).roundToInt().coerceAtLeast(0),
                )
            )
            // A zero-height slot takes no gap. Example with density 1 and an 800px-tall layer: a
            // 52px bar gives above = 60, so a 200px bubble leaves the menu at most 800 - 16 - 60 -
            // 200 - 8 = 516px.
            val above = if (top.height == 0) 0f else top.height + gapPx
            val below = if (menu.height == 0) 0f else menu.height + gapPx
            // The bubble is lifted from its place in the chat to where bar and menu fit.
            val fittedTop = bounds.top.coerceIn(
                edgePx + above,
                maxOf(edgePx + above, height - edgePx - below - bounds.height),
            )
            // fittedTop keeps the bubble between edge + above and the lowest top that still leaves
            // room for the menu. If both cannot fit, the upper bound falls to the lower one and
            // the bubble stays under the bar. Example: a bubble at 20 with above = 60 is fitted to
            // 68. With lift at 0.5 it is placed at 44.
            val bubbleTop = bounds.top + (fittedTop - bounds.top) * lift.value
            // Trailing items line up with the bubble's right edge and others with its left edge,
            // then are clamped inside the margins. An item wider than the room is placed at the
            // left margin.
            fun alignedX(itemWidth: Int): Int {
                val x = if (target.trailing) bounds.right - itemWidth else bounds.left
                return x.coerceIn(edgePx, maxOf(edgePx, width - edgePx - itemWidth)).roundToInt()
            }
            layout(width, height) {
                // This records where the bubble is shown, so the dim can cut its hole there. Without
                // a snapshot the real bubble stays in its place in the chat.
                val holeTop = if (target.snapshot == null) bounds.top else bubbleTop
                // Only the dim's drawBehind reads hole, so this write makes the dim redraw with
                // the new hole.
                hole = Rect(bounds.left, holeTop, bounds.right, holeTop + bounds.height)
                dim.place(0, 0)
                // The bubble keeps its horizontal place; only its vertical position animates.
                bubble.place(bounds.left.roundToInt(), bubbleTop.roundToInt())
                // The bottom of the bar or panel sits one gap above the bubble.
                top.place(alignedX(top.width), (bubbleTop - above).roundToInt())
                // The menu starts one gap below the bubble's bottom edge.
                menu.place(alignedX(menu.width), (bubbleTop + bounds.height + gapPx).roundToInt())
            }
        }
    }

    Layout(
        content = {
            Box(
                Modifier
                    .drawBehind {
                        // The dim fades in with appear, up to 0.82 on dark themes and 0.55 on
                        // light ones.
                        val alpha = (dimAlpha * appear.value).coerceIn(0f, 1f)
                        val rect = hole
                        // A hole is cut only when there is no snapshot and placement has already
                        // recorded a rectangle. Otherwise the whole layer is dimmed.
                        if (holeRadius != null && rect != null) {
                            val path = Path().apply {
                                // With even-odd filling, the rounded rectangle inside the full
                                // rectangle is left unpainted, which forms the hole.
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
                        // A tap on the dim acts like back. It first collapses the emoji panel, and
                        // closes the layer only when the panel is not open.
                        if (emojiOpen) {
                            emojiOpen = false
                        } else {
                            close(false)
                        }
                    }
                    .testTag("msglayer.dim")
            )
            if (target.snapshot != null) {
                // The snapshot reaches full opacity at appear 0.625, since 0.625 x 1.6 = 1, well
                // before the dim reaches its final alpha.
                Image(
                    bitmap = target.snapshot,
                    contentDescription = null,
                    modifier = Modifier
                        .graphicsLayer { alpha = (appear.value * 1.6f).coerceAtMost(1f) }
                        .testTag("msglayer.snapshot"),
                    contentScale = ContentScale.FillBounds,
                )
            } else {
                // Keeps the bubble slot at index 1 when the real bubble shows through the hole.
                Spacer(Modifier)
            }
            if (!hasBar) {
                // Without quick reactions the top slot stays empty.
                Spacer(Modifier)
            } else if (emojiOpen) {
                // With ReactionPanel.Only, only its emoji are listed; any other panel gives null
                // and the full catalogue. Search calls onSearchEmoji first and then closes with
                // acted false.
                EmojiPanel(
                    recent,
                    mine,
                    react,
                    {
                        onSearchEmoji()
                        close(false)
                    },
                    (panel as? ReactionPanel.Only)?.emoji,
                )
            } else {
                // The more button is passed only when a panel exists, and tapping it swaps the bar
                // for the panel.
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
                // While the panel is open the menu slot is an empty Spacer, so the layout adds no
                // gap below the bubble.
                Spacer(Modifier)
            } else {
                // Choosing an item reports it first and then closes with acted false.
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
                        close(false)
                    },
                )
            }
        },
        modifier = layerModifier,
        measurePolicy = measurePolicy,
    )
}

/**
 * Draws the row of quick reactions plus an optional more button. progress and alpha are read
 * inside graphicsLayer, so animating them changes only drawing, not composition.
 */
@Composable
private fun ReactionBar(
    emoji: List<String>,
    mine: Set<String>,
    flashing: String?,
    cellW: androidx.compose.ui.unit.Dp,
    cellH: androidx.compose.ui.unit.Dp,
    emojiSize: Float,
    trailing: Boolean,
    progress: () -> Float,
    alpha: () -> Float,
    still: Boolean,
    onPick: (String) -> Unit,
    onMore: (() -> Unit)?,
) {
    val c = Falcon.colors
    val shape = RoundedCornerShape(26.dp)

    val addLabel = stringResource(R.string.msglayer_react_add)
    val removeLabel = stringResource(R.string.msglayer_react_remove)

    Row(
        modifier = Modifier
            .graphicsLayer {
                // Reads are deferred to the layer; unless still, the bar
                // scales up from its bottom corner on the trailing side.
                val p = progress()
                this.alpha = alpha()
                if (!still) {
                    // Scale grows from 0.6 at progress 0 to 1 at progress 1. A popIn overshoot
                    // pushes it briefly above 1.
                    scaleX = 0.6f + 0.4f * p
                    scaleY = scaleX
                    transformOrigin = TransformOrigin(if (trailing) 0.9f else 0.1f, 1f)
                }
            }
            // Two dots below the bar, like a speech balloon's tail, drawn
            // behind the bar body.
            .drawWithContent {
                // The tail dots sit 30dp in from the edge on the trailing side; on a 317dp
                // trailing bar that is x = 287dp. The smaller dot sits 5dp further outward and
                // lower. Drawn before shadow and clip, the dots are not cut off by the rounded
                // shape.
                val x = if (trailing) size.width - 30.dp.toPx() else 30.dp.toPx()
                val dir = if (trailing) 1f else -1f
                drawCircle(c.surfaceSecondary, 3.dp.toPx(), center = Offset(x, size.height + 3.dp.toPx()))
                drawCircle(c.surfaceSecondary, 2.dp.toPx(), center = Offset(x + 5.dp.toPx() * dir, size.height + 10.dp.toPx()))
                drawContent()
            }
            .shadow(10.dp, shape)
            .clip(shape)
            .background(c.surfaceSecondary.copy(alpha = 0.96f))
            .border(1.dp, c.borderLight, shape)
            .padding(start = 6.dp, end = 9.dp)
            // Traverse the bar before its siblings.
            .semantics(mergeDescendants = false) { traversalIndex = -1f }
            .testTag("msglayer.bar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        emoji.forEachIndexed { i, e ->
            val selected = e in mine
            // Only the emoji matching flashing grows to 1.3, over 120ms. With animations off, none
            // grows.
            val s by animateFloatAsState(
                targetValue = if (flashing == e && !still) 1.3f else 1f,
                animationSpec = tween(120),
                label = "flash",
            )
            // Each cell gets its own interaction source, and with no indication a tap shows no
            // ripple.
            val source = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .size(cellW, cellH)
                    .clickable(
                        interactionSource = source,
                        indication = null,
                        onClickLabel = if (selected) removeLabel else addLabel,
                        role = Role.Button,
                    ) { onPick(e) }
                    .semantics { this.selected = selected }
                    .testTag("msglayer.react.$i"),
                contentAlignment = Alignment.Center,
            ) {
                // Highlight circle behind the user's own reactions.
                if (selected) {
                    // The ring is 4dp smaller than the cell's shorter side: 40dp for 44x48 cells.
                    Box(
                        Modifier
                            .size(minOf(cellW, cellH) - 4.dp)
                            .clip(CircleShape)
                            .background(c.accent.copy(alpha = 0.22f))
                            .border(1.5.dp, c.accent, CircleShape),
                    )
                }
                Text(e, modifier = Modifier.scale(s), style = TextStyle(fontSize = fixedSp(emojiSize)))
            }
        }

        // Shown only when onMore is given, which MessageLayer does only when a panel exists.
        if (onMore != null) {
            Spacer(Modifier.width(4.dp))
            Box(
                Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(c.surfaceTertiary)
                    .clickable(role = Role.Button) { onMore() }
                    .testTag("msglayer.more"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = stringResource(R.string.msglayer_all_emoji),
                    tint = c.accent, modifier = Modifier.size(22.dp),
                )
            }
        }
    }
}

// Emoji panel: either a grid of only the given emoji, or a grid of recent and
// catalogued emoji with section headings, followed by a search row.
@Composable
private fun EmojiPanel(
    recent: List<String>,
    mine: Set<String>,
    onPick: (String) -> Unit,
    onSearch: () -> Unit,
    only: List<String>? = null,
) {
    val colors = Falcon.colors
    val panelShape = RoundedCornerShape(24.dp)
    Column(
        modifier = Modifier
            .shadow(elevation = 10.dp, shape = panelShape)
            .clip(panelShape)
            .background(colors.surfaceSecondary.copy(alpha = 0.98f))
            .border(1.dp, colors.borderLight, panelShape)
            .semantics(mergeDescendants = false) { traversalIndex = -1f }
            .testTag("msglayer.panel"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only mode shows a single grid of the given emoji, with no headings and no search row.
        if (only != null) {
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                propagateMinConstraints = false,
            ) {
                val density = LocalDensity.current
                // Column count fitted to the width left after the grid's horizontal content padding.
                val availableWidthPx = with(density) { (maxWidth - 12.dp).toPx() }
                val minColumnPx = with(density) { 40.dp.toPx() }
                // onlyPanelColumns is given the available width and a 40dp minimum column, both in
                // pixels, to pick the fixed column count.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(onlyPanelColumns(availableWidthPx, minColumnPx)),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
                ) {
                    items(only.size) { index ->
                        PanelCell(only[index], mine.contains(only[index]), onPick)
                    }
                }
            }
        } else {
            // Weight 1 lets the grid take the height left after the divider and search row, so the
            // search row stays visible below the scrolling grid.
            LazyVerticalGrid(
                columns = GridCells.Fixed(8),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
            ) {
                // Full-span items take a whole row of the 8 columns. This one adds 2dp of space
                // above the recent emoji.
                item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(2.dp)) }
                items(recent.size) { index ->
                    PanelCell(recent[index], mine.contains(recent[index]), onPick)
                }
                // Each catalogue section is a full-width heading followed by its emoji. Recent
                // emoji come first and have no heading.
                for (section in emojiCatalog) {
                    item(span = { GridItemSpan(maxLineSpan) }) { PanelHeading(stringResource(section.titleRes)) }
                    items(section.emoji.size) { index ->
                        PanelCell(section.emoji[index], mine.contains(section.emoji[index]), onPick)
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = colors.border)
            // The search row is the whole 44dp-tall strip under the divider, and all of it is
            // clickable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clickable(role = Role.Button, onClick = onSearch)
                    .padding(horizontal = 16.dp)
                    .testTag("msglayer.panel.search"),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Search, null, modifier = Modifier.size(20.dp), tint = colors.accent)
                Text(stringResource(R.string.msglayer_search), color = colors.textPrimary, style = TextStyle(fontSize = 15.sp))
            }
        }
    }
}

@Composable
private fun PanelHeading(text: String) {
    Text(
        text,
        color = Falcon.colors.textTertiary,
        style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
        modifier = Modifier.padding(start = 6.dp, top = 8.dp, bottom = 4.dp),
    )
}

/**
 * One equal square cell of the panel's emoji palette. The cell of the
 * caller's own reaction is tinted with the accent colour.
 */
@Composable
private fun PanelCell(emoji: String, isMine: Boolean, onPick: (String) -> Unit) {
    val colors = Falcon.colors
    // With aspectRatio 1 the cell is as tall as its grid column is wide, so the circle clip gives
    // a round tint.
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(CircleShape)
            .then(
                if (isMine) Modifier.background(colors.accent.copy(alpha = 0.22f)) else Modifier,
            )
            .clickable(role = Role.Button) { onPick(emoji) },
        contentAlignment = Alignment.Center,
    ) {
        Text(emoji, style = TextStyle(fontSize = fixedSp(24f)))
    }
}

/**
 * Passes the bar's progress and alpha lambdas, the trailing side and the menu data on to the menu
 * content, with the font scale capped.
 */
@Composable
private fun LayerMenu(
    plan: MessageMenuPlan,
    channel: Boolean,
    albumCount: Int,
    editedLabel: String?,
    saveCount: Int,
    saveVideo: Boolean,
    rowHeight: Dp,
    trailing: Boolean,
    progress: () -> Float,
    alpha: () -> Float,
    still: Boolean,
    onItem: (MessageMenuItem) -> Unit,
) {
    // Menu content is rendered with the font scale capped at 1.65.
    CapFontScale(1.65f) {
        LayerMenuContent(
            alphaProvider = alpha,
            fadeOnly = still,
            scaleProvider = progress,
            originRight = trailing,
            editedLabel = editedLabel,
            plan = plan,
            channel = channel,
            albumCount = albumCount,
            saveCount = saveCount,
            saveVideo = saveVideo,
            rowHeight = rowHeight,
            onSelect = onItem,
        )
    }
}

// Content of the layer menu: a scrollable column with an optional edited label and the
// menu rows above and below a divider.
@Composable
private fun LayerMenuContent(
    alphaProvider: () -> Float,
    fadeOnly: Boolean,
    scaleProvider: () -> Float,
    originRight: Boolean,
    editedLabel: String?,
    plan: MessageMenuPlan,
    channel: Boolean,
    albumCount: Int,
    saveCount: Int,
    saveVideo: Boolean,
    rowHeight: Dp,
    onSelect: (MessageMenuItem) -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = Modifier
            .graphicsLayer {
                // Drawn at natural size; only alpha, a small scale and the corner pivot animate.
                alpha = alphaProvider()
                if (!fadeOnly) {
                    // Scale runs from 0.85 to 1, pivoting at the top corner on the trailing side,
                    // so the menu grows out from just below the bubble.
                    val s = 0.85f + 0.15f * scaleProvider()
                    scaleX = s
                    scaleY = s
                    transformOrigin = TransformOrigin(if (originRight) 1f else 0f, 0f)
                }
            }
            .shadow(12.dp, shape)
            .clip(shape)
            .background(Falcon.colors.surfaceSecondary)
            .verticalScroll(rememberScrollState())   // long tails scroll instead of overflowing
            .padding(vertical = 6.dp)
            .testTag("msglayer.menu"),
    ) {
        // Static edited label, exposed as one merged accessibility node and never a click target.
        editedLabel?.let { label ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 30.dp)
                    .padding(horizontal = 16.dp)
                    .semantics(mergeDescendants = true) {}
                    .testTag("msglayer.edited"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Schedule, contentDescription = null,
                    modifier = Modifier.size(14.dp), tint = Falcon.colors.textSecondary)
                Text(
                    text = label,
                    color = Falcon.colors.textSecondary,
                    maxLines = 2,
                    style = TextStyle(fontSize = 13.sp),
                )
            }
            // This divider appears only when the edited label is shown.
            HorizontalDivider(thickness = 0.5.dp, color = Falcon.colors.border)
        }
        plan.main.forEach { LayerMenuRow(it, channel, albumCount, saveCount, saveVideo, rowHeight, onSelect) }
        // The divider between the two groups appears only when both groups have rows.
        if (plan.main.isNotEmpty() && plan.below.isNotEmpty()) {
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                thickness = 0.5.dp, color = Falcon.colors.border)
        }
        plan.below.forEach { LayerMenuRow(it, channel, albumCount, saveCount, saveVideo, rowHeight, onSelect) }
    }
}

// A single row of the message action menu.
@Composable
private fun LayerMenuRow(
    item: MessageMenuItem,
    channel: Boolean,
    albumCount: Int,
    saveCount: Int,
    saveVideo: Boolean,
    rowHeight: Dp,
    onItem: (MessageMenuItem) -> Unit,
) {
    val colors = Falcon.colors
    // Danger items use the danger colour for both icon and title. All other items pair an accent
    // icon with primary text.
    val tint = if (item.danger) colors.danger else colors.textPrimary
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = rowHeight)
                .clickable(role = Role.Button, onClick = { onItem(item) })
                // Compact rows get less vertical padding.
                .padding(horizontal = 16.dp, vertical = if (rowHeight < 40.dp) 5.dp else 8.dp)
                .testTag(item.tag()),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MenuItemIcon(item, if (item.danger) colors.danger else colors.accent)
        // The title comes from menuItemTitle, using the chat kind, album count and save details.
        // Weight 1 gives it the rest of the row's width.
        Text(menuItemTitle(item, channel, albumCount, saveCount, saveVideo), modifier = Modifier.weight(1f), color = tint, style = TextStyle(fontSize = 16.sp))
    }
}
