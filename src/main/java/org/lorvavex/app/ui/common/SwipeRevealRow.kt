/*
 * Provides a list row that slides left to uncover action buttons drawn beneath it, plus helpers
 * that close whichever row is open. Open state is shared through OpenSwipeRow.current, which holds
 * the key of the open row. Each row watches that value and animates itself shut when it changes to
 * something other than its own key. So closeOpenSwipeRow, scroll dismissal, tapping an open row
 * and opening another row all close rows just by clearing or replacing that value. A drag moves
 * the foreground content, and on release it snaps to one of three outcomes: closed, open, or a
 * full swipe that runs the first action.
 */
package org.lorvavex.app.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconMotion
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.springOrSnap

/**
 * Each action button has this fixed width, so the open distance is this width times the number of
 * actions.
 */
private val ActionWidth = 74.dp

/** Cierra la fila revelada; devuelve true si había una abierta. */
fun closeOpenSwipeRow(): Boolean {
    // Setting the value to null is enough to close the row, because that row's LaunchedEffect then
    // animates it back to zero.
    if (OpenSwipeRow.current == null) return false
    OpenSwipeRow.current = null
    return true
}

/**
 * SwipeRevealRow: swipe a la izquierda para revelar una o más
 * acciones por debajo de la fila. Una revelada a la vez
 * (OpenSwipeRow). Full swipe (≥60 % del ancho): la PRIMERA acción
 * se dispara sola, salida animada + snap-back, con haptic en el
 * cruce del umbral.
 */
@Composable
fun SwipeRevealRow(
    actions: List<SwipeAction>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    shape: Shape = RectangleShape,
    content: @Composable () -> Unit,
) {
    // With no actions or when disabled, the content is shown with no drag, no tap-to-close and no
    // accessibility actions.
    if (actions.isEmpty() || !enabled) {
        Box(modifier) { content() }
        return
    }

    val density = LocalDensity.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    // A fresh identity object that marks this row in the shared open-row value; no other row can
    // hold an equal key.
    val rowKey = remember { Any() }
    val offsetX = remember { Animatable(0f) }
    val spring = FalconMotion.snappy250<Float>().springOrSnap()

    // Example: two actions at density 2 give 74 × 2 × 2 = 296 px.
    val revealed = with(density) { ActionWidth.toPx() * actions.size }
    var rowWidth by remember { mutableStateOf(0f) }
    var stage2Active by remember { mutableStateOf(false) }
    // Full-swipe threshold: with a measured width of 1000 px it is 600 px. Before the first size
    // callback it falls back to twice the open distance (592 px in the example above).
    val maxDrag = if (rowWidth > 0f) rowWidth * 0.6f else revealed * 2f

    // Una revelada a la vez: cede cuando otra fila abre.
    LaunchedEffect(OpenSwipeRow.current) {
        // Runs whenever the shared key changes. A row that is not the current owner and is not at
        // rest slides back to zero.
        if (OpenSwipeRow.current != rowKey && offsetX.value != 0f) {
            offsetX.animateTo(0f, spring)
        }
    }
    // The 1 px margin stops sub-pixel leftovers from the spring from counting as open.
    val isOpen = offsetX.value < -1f

    Box(
        modifier
            .fillMaxWidth()
            .onSizeChanged { rowWidth = it.width.toFloat() },
    ) {
        // The action strip fills the row behind the content and is right-aligned, so the buttons
        // sit under the part of the row that the drag uncovers.
        Row(
            modifier = Modifier
                .matchParentSize()
                .padding(contentPadding)
                .then(if (shape == RectangleShape) Modifier else Modifier.clip(shape))
                .drawWithContent {
                    // Clip animado con la apertura: la fila se desliza con el
                    // contenido (pill que se "abre"), nunca de golpe.
                    val width = abs(offsetX.value).coerceAtMost(size.width)
                    // Only the strip between the right edge and the dragged distance is drawn. For
                    // example, an offset of -148 in a 1000 px row draws x 852–1000. At rest
                    // nothing is drawn, so the actions never show through.
                    if (width > 0.5f) {
                        val left = size.width - width
                        clipRect(
                            left = left,
                            top = 0f,
                            right = size.width,
                            bottom = size.height,
                            clipOp = ClipOp.Intersect,
                        ) {
                            this@drawWithContent.drawContent()
                        }
                    }
                },
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            actions.forEach { action ->
                ActionButton(action) {
                    // The row closes and gives up ownership before the action runs, so the action
                    // sees the row already at rest.
                    scope.launch {
                        offsetX.animateTo(0f, spring)
                        OpenSwipeRow.current = null
                        action.onClick()
                    }
                }
            }
        }

        // The foreground content moves by the shared offset and receives the drag, the
        // tap-to-close and the accessibility actions.
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        scope.launch {
                            // The offset runs from 0 to minus the larger of the row width and the
                            // open distance, so the row can never move right or past its own
                            // width.
                            val next =
                                (offsetX.value + delta).coerceIn(-rowWidth.coerceAtLeast(revealed), 0f)
                            offsetX.snapTo(next)
                            // The haptic fires only when the drag crosses the threshold going
                            // outward. Because the flag also resets when the drag comes back,
                            // crossing outward again fires it again.
                            val crossed = abs(next) >= maxDrag
                            if (crossed != stage2Active) {
                                if (crossed) FalconHaptics.threshold(haptics)
                                stage2Active = crossed
                            }
                        }
                    },
                    onDragStopped = {
                        val width = abs(offsetX.value)
                        when {
                            // Full swipe: dispara solo la primera acción.
                            width >= maxDrag -> {
                                // The flag and any other row's open state are cleared first; this
                                // row's own open state is cleared once it is back at rest. The row
                                // slides fully off to the left, the first action runs, and only
                                // then does the offset snap to 0, so the row reappears in place.
                                stage2Active = false
                                // onDragStopped runs as a suspending block, so the animations
                                // below finish in order before the action and the reset run.
                                if (OpenSwipeRow.current != rowKey) OpenSwipeRow.current = null
                                offsetX.animateTo(-rowWidth, spring)
                                actions.first().onClick()
                                offsetX.snapTo(0f)
                                if (OpenSwipeRow.current == rowKey) OpenSwipeRow.current = null
                            }
                            // Past half the open distance the row settles open and claims
                            // ownership, which closes any other open row. Example: a 150 px drag
                            // against 296 px settles open at -296.
                            width > revealed / 2f -> {
                                OpenSwipeRow.current = rowKey
                                offsetX.animateTo(-revealed, spring)
                            }
                            else -> {
                                // Ownership is dropped only if this row holds it, so a short drag
                                // on a closed row does not close another row that is open.
                                if (OpenSwipeRow.current == rowKey) OpenSwipeRow.current = null
                                offsetX.animateTo(0f, spring)
                            }
                        }
                    },
                )
                .then(
                    if (isOpen) {
                        // Tapping an open row clears ownership without a ripple, and the row's own
                        // LaunchedEffect then slides it shut.
                        val interaction = remember { MutableInteractionSource() }
                        Modifier.clickable(
                            interactionSource = interaction,
                            indication = null,
                        ) { OpenSwipeRow.current = null }
                    } else {
                        Modifier
                    },
                )
                .semantics {
                    // Las acciones del swipe quedan expuestas también a
                    // TalkBack (custom actions).
                    customActions = actions.map { action ->
                        CustomAccessibilityAction(action.title) {
                            // These accessibility actions call onClick directly. They do not move
                            // the row or change ownership, and returning true reports the action
                            // as handled.
                            action.onClick()
                            true
                        }
                    }
                },
        ) {
            content()
        }
    }
}

/**
 * Every button is a full-height column of the fixed action width that is tappable anywhere. The
 * title stays on a single ellipsized line so that a long label cannot make the button wider.
 */
@Composable
private fun ActionButton(action: SwipeAction, onClick: () -> Unit) {
    CapFontScale(1.24f) {
        Column(
            modifier = Modifier
                .width(ActionWidth)
                .fillMaxHeight()
                .background(action.color)
                .clickable(onClick = onClick)
                .padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has no content description because the title text next to it already names
            // the action.
            Icon(
                imageVector = action.icon,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = action.title,
                style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                softWrap = false,
            )
        }
    }
}

/**
 * Si el usuario desplaza la lista en vertical, cierra la fila
 * revelada. No consume los deltas — el scroll sigue normal.
 */
@Composable
fun Modifier.dismissSwipeRowsOnScroll(): Modifier {
    // The connection is remembered so the same instance stays attached across recompositions.
    val connection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only vertical movement from user input closes rows. Scroll movement from any
                // other source is ignored.
                if (source == NestedScrollSource.UserInput && available.y != 0f) {
                    OpenSwipeRow.current = null
                }
                // Returning zero leaves the whole delta for the scrollable, so the list keeps
                // scrolling while the row closes.
                return Offset.Zero
            }
        }
    }
    return this.nestedScroll(connection)
}
