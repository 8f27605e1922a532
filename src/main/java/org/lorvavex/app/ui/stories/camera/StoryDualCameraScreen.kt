/*
 * Shows a full-screen capture view with two camera previews: a main feed and a draggable circular
 * bubble. The controller is attached once both preview views exist. A shutter tap asks the
 * controller for a capture and turns the bubble centre into fractions of the feed. It passes both
 * to StoryDualComposer.compose, deletes the two raw files and hands a photo StoryShot to onShot.
 * busy gates the shutter, message drives a timed notice and shotFlash drives a short dark fade,
 * while the controller's state and mode pick which buttons, badge text and hint appear. The
 * controller is released when the screen leaves composition and again just before a successful
 * result is handed on.
 */
package org.lorvavex.app.ui.stories.camera

import androidx.activity.compose.BackHandler
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.DarkBackdropSystemBars
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.shrink
import org.lorvavex.app.media.StoryCameraLayout
import org.lorvavex.app.media.storyCameraLayout
import org.lorvavex.app.media.StoryFiles

/**
 * In-app dual-camera story capture: the main camera feed with a draggable
 * circular bubble showing the second camera. When both cameras can't run at
 * once the controller falls back to a sequential two-step capture.
 */
@Composable
fun StoryDualCameraScreen(
    onShot: (StoryShot) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val density = LocalDensity.current
    DarkBackdropSystemBars()

    // System back goes to the same onBack as the close button, so both exits behave alike.
    BackHandler { onBack() }

    // remember keeps one controller for the screen's lifetime; scope is tied to this composition,
    // so capture coroutines launched on it are cancelled when the screen leaves.
    val controller = remember { StoryDualCameraController(context, scope) }
    // Stays null until the AndroidView factory below creates the view and stores it here, which in
    // turn starts the attach effect.
    var mainPreview by remember { mutableStateOf<androidx.camera.view.PreviewView?>(null) }
    var bubblePreview by remember { mutableStateOf<androidx.camera.view.PreviewView?>(null) }
    // A non-null value shows the notice; the effect below clears it after 2.6 s.
    var message by remember { mutableStateOf<String?>(null) }
    // Set before the capture coroutine starts and cleared on both the failure and the completion
    // path, so taps during a capture are ignored.
    var busy by remember { mutableStateOf(false) } // mid-capture: freezes the shutter
    // Turned on after a successful capture and switched off 90 ms later by its effect; the fade
    // animation follows it.
    var shotFlash by remember { mutableStateOf(false) }

    // Bubble centre in dp within the feed; null = the default position.
    var bubbleX by remember { mutableStateOf<Float?>(null) }
    // Both stay null until the first drag, so until then the bubble follows the default centre
    // computed from the current bounds, even if the layout changes.
    var bubbleY by remember { mutableStateOf<Float?>(null) }
    // True only during a drag; it drives the 1.06 scale and the gold border.
    var dragging by remember { mutableStateOf(false) }

    // Keyed on the text, so a new message restarts the timer; assigning a string equal to the one
    // still shown does not change the key and does not restart it.
    LaunchedEffect(message) {
        if (message == null) return@LaunchedEffect
        delay(2600)
        message = null
    }

    // Bind both previews once both exist.
    LaunchedEffect(mainPreview, bubblePreview) {
        // The effect reruns whenever either view changes, but attach runs only when both are
        // present.
        val main = mainPreview ?: return@LaunchedEffect
        val bubble = bubblePreview ?: return@LaunchedEffect
        controller.attach(owner, main, bubble)
    }
    // The Unit key means the effect is set up once; onDispose runs when the screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { controller.release() } }

    // Nothing to show: bail out after a beat instead of a black void.
    LaunchedEffect(controller.state) {
        // If the state changes away from Unavailable during the 1.4 s wait, the effect is
        // cancelled and restarted, so onBack is not called.
        if (controller.state == StoryDualCameraController.State.Unavailable) {
            delay(1400)
            onBack()
        }
    }

    // Brief shutter flash on capture.
    LaunchedEffect(shotFlash) {
        if (shotFlash) {
            delay(90)
            shotFlash = false
        }
    }

    // Capture both cameras, compose the collage with the bubble at its current
    // position, clean up the raw halves, and hand the result on.
    fun shoot(centerX: Float, l: StoryCameraLayout, centerY: Float) {
        // Same condition as shutterEnabled below, checked again here because shoot is the single
        // entry point that starts a capture.
        if (busy || controller.state != StoryDualCameraController.State.Ready) return
        busy = true
        scope.launch {
            FalconHaptics.tap(haptics)
            // A null shot means the capture produced nothing; busy is cleared so the user can try
            // again.
            val shot = controller.capture()
            if (shot == null) {
                busy = false
                FalconHaptics.warning(haptics)
                message = context.getString(R.string.stories_dual_failed)
                return@launch
            }
            shotFlash = true
            // Bubble centre as a fraction of the feed.
            val fx = (centerX / l.previewWidth).coerceIn(0f, 1f)
            val fy = (centerY / l.previewHeight).coerceIn(0f, 1f)
            val collage = StoryDualComposer.compose(context, shot, fx, fy)
            // The raw halves are removed before the collage result is checked, so they are deleted
            // whether composing succeeded or not.
            StoryFiles.remove(shot.main.path)
            StoryFiles.remove(shot.bubble.path)
            busy = false
            if (collage == null) {
                FalconHaptics.warning(haptics)
                message = context.getString(R.string.stories_dual_failed)
            } else {
                FalconHaptics.action(haptics)
                // Cameras are released before onShot, so they are no longer held when the result
                // is handed on.
                controller.release()
                onShot(StoryShot.Photo(collage))
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Inset values are taken as plain dp floats, the units storyCameraLayout works in.
        val status = WindowInsets.statusBars.asPaddingValues().calculateTopPadding().value
        val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().value
        // The layout is recomputed only when the available size or the insets change.
        val l = remember(maxWidth, maxHeight, status, navBottom) {
            storyCameraLayout(maxWidth.value, maxHeight.value, status, navBottom)
        }
        val viewW = l.previewWidth
        val viewH = l.previewHeight
        val bubbleBounds = remember(l, maxHeight) {
            StoryDualGeometry.bubbleBounds(viewW, viewH, maxHeight.value, l.topPadding, l.controlsBottom)
        }
        // Drag limits depend only on the feed size, so they are keyed on the layout alone.
        val dragBounds = remember(l) { StoryDualGeometry.dragBounds(viewW, viewH) }
        // The bubble diameter is 32% of the feed width; a 400 dp feed gives a 128 dp bubble.
        val bubbleSize = viewW * 0.32f
        val curBubbleX = bubbleX ?: StoryDualGeometry.defaultCenterX(bubbleBounds)
        val curBubbleY = bubbleY ?: StoryDualGeometry.defaultCenterY(bubbleBounds)

        // ── Main feed, rounded at the bottom corners ──
        val feedModifier = Modifier
            .align(Alignment.TopCenter)
            .width(viewW.dp)
            .height(viewH.dp)
            .clip(RoundedCornerShape(bottomStart = l.cornerRadius.dp, bottomEnd = l.cornerRadius.dp))
            .background(StoryDark.card)
        Box(feedModifier) {
            AndroidView(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures(onDoubleTap = { controller.swap() }) },
                factory = { ctx ->
                    PreviewView(ctx).apply {
                        // COMPATIBLE mode renders the preview through a TextureView, which follows
                        // the Compose clip and scale applied around it.
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        // Storing the view in state from the factory is what lets the attach
                        // effect above see it; the factory runs once per AndroidView.
                        mainPreview = this
                    }
                },
            )

            // ── PIP bubble: tap swaps the cameras, drag moves it. ──
            val bubbleDesc = stringResource(R.string.stories_dual_bubble)
            val bubbleHint = stringResource(R.string.stories_dual_bubble_hint)
            val bubbleScale by animateFloatAsState(
                targetValue = if (dragging) 1.06f else 1f,
                label = "bubble",
            )
            // The offset converts the centre into the top-left corner: a centre of 200 dp with a
            // 128 dp bubble places the corner at 136 dp.
            val bubble = Modifier
                .offset((curBubbleX - bubbleSize / 2f).dp, (curBubbleY - bubbleSize / 2f).dp)
                .size(bubbleSize.dp)
                .scale(bubbleScale)
                .clip(CircleShape)
                .background(StoryDark.elevated)
                .border(maxOf(viewW * 0.0065f, 2f).dp, if (dragging) StoryDark.gold else Color.White, CircleShape)
                .pointerInput(l, controller.mode) {
                    // The tap detector restarts when the layout or the mode changes; each tap
                    // plays a haptic before swapping.
                    detectTapGestures(onTap = { FalconHaptics.tap(haptics); controller.swap() })
                }
                .pointerInput(l) {
                    detectDragGestures(
                        onDragStart = { dragging = true },
                        onDragEnd = { dragging = false },
                        onDragCancel = { dragging = false },
                    ) { change, drag ->
                        change.consume()
                        // The current state is read on every drag event rather than the captured
                        // curBubbleX/Y, because this detector is not restarted on recomposition
                        // and those values would be stale.
                        val x = bubbleX ?: StoryDualGeometry.defaultCenterX(bubbleBounds)
                        val y = bubbleY ?: StoryDualGeometry.defaultCenterY(bubbleBounds)
                        // The pixel delta is converted to dp before it is added and clamped; at
                        // density 2.5 a 50 px drag moves the bubble 20 dp.
                        bubbleX = StoryDualGeometry.clampX(
                            x + with(density) { drag.x.toDp().value },
                            dragBounds,
                        )
                        bubbleY = StoryDualGeometry.clampY(
                            y + with(density) { drag.y.toDp().value },
                            dragBounds,
                        )
                    }
                }
                .semantics { contentDescription = "$bubbleDesc. $bubbleHint" }
            // The bubble preview is created inside the clipped circle, so it is cut to the bubble
            // shape.
            Box(bubble, contentAlignment = Alignment.Center) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            bubblePreview = this
                        }
                    },
                )

                // ── Sequential fallback: the bubble shows a placeholder while
                //    the second shot isn't awaited yet. ──
                if (
                    controller.mode == StoryDualCameraController.Mode.Sequential &&
                    !controller.awaitingSecond
                ) {
                    // The placeholder is drawn over the bubble preview and hides it in sequential
                    // mode until the controller is awaiting the second shot.
                    Box(Modifier.fillMaxSize().background(StoryDark.elevated), contentAlignment = Alignment.Center) {
                        StoryDualCameraGlyph(22.dp, 32.dp, StoryDark.textSecondary)
                    }
                }
            }

            // ── Unavailable notice (the screen closes shortly after) ──
            if (controller.state == StoryDualCameraController.State.Unavailable) {
                // Shown during the 1.4 s wait before the effect above calls onBack.
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.stories_dual_unavailable),
                        color = StoryDark.text,
                        textAlign = TextAlign.Center,
                        style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.stories_dual_returning),
                        color = StoryDark.textSecondary,
                        textAlign = TextAlign.Center,
                        style = FalconType.subheadline,
                    )
                }
            }

            // Flash — a brief, soft dark fade of the whole frame on capture.
            val flash by animateFloatAsState(targetValue = if (shotFlash) 0.85f else 0f, label = "shot")
            // The overlay is composed only while the animated alpha is above zero, so at rest
            // nothing extra is drawn.
            if (flash > 0f) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = flash)))

            // The darkening gradient is added only when l.controlsInBar is false, that is, when
            // the controls sit over the feed.
            if (!l.controlsInBar) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(230.dp)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.50f)))),
                )
            }
        }

        // ── Top bar: close + swap ──
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().padding(start = 14.dp, top = l.topPadding.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            DualRoundButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.stories_dual_close), onBack)
            Spacer(Modifier.weight(1f))
            // The swap button appears only in Ready, while the bubble tap and the feed double tap
            // call swap in any state.
            if (controller.state == StoryDualCameraController.State.Ready) {
                DualRoundButton(Icons.Filled.Cameraswitch, stringResource(R.string.stories_dual_swap)) { controller.swap() }
            }
        }

        DualBadge(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = (l.topPadding + 6f).dp),
            stringResource(
                if (controller.mode == StoryDualCameraController.Mode.Live) R.string.stories_dual_title else R.string.stories_dual_sequential_badge,
            ),
        )

        AnimatedVisibility(
            visible = message != null,
            modifier = Modifier.align(Alignment.TopCenter).padding(start = 28.dp, top = (l.topPadding + 58f).dp, end = 28.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // During the fade-out message is already null, so the fallback keeps an empty text
            // while the exit animation runs.
            Text(
                text = message ?: "",
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.62f))
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .semantics { contentDescription = message ?: "" },
                color = Color.White,
                textAlign = TextAlign.Center,
                style = FalconType.subheadline.copy(fontWeight = FontWeight.Medium),
            )
        }

        // ── Bottom controls: shutter with the hint below ──
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = l.controlsBottom.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.fillMaxWidth().height(80.dp)) {
                // Mirrors the guard in shoot, so the button looks disabled exactly when a tap
                // would be ignored.
                val shutterEnabled = !busy && controller.state == StoryDualCameraController.State.Ready
                DualShutter(Modifier.align(Alignment.Center), shutterEnabled) {
                    // The lambda reads the bubble centre at the moment of the tap, because
                    // DualShutter always calls the newest lambda.
                    shoot(curBubbleX, l, curBubbleY)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Font scale capped at 1.24×.
            CapFontScale(1.24f) {
                Text(
                    stringResource(
                        when {
                            // awaitingSecond is checked first, so the step prompt takes priority
                            // over both mode hints.
                            controller.awaitingSecond -> R.string.stories_dual_sequential_step
                            controller.mode == StoryDualCameraController.Mode.Live -> R.string.stories_dual_hint
                            else -> R.string.stories_dual_sequential_hint
                        },
                    ),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = StoryDark.text.copy(alpha = 0.72f),
                    autoSize = shrink(13.sp, 0.7f),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = FalconType.footnote.copy(fontWeight = FontWeight.Medium),
                )
            }
        }
    }
}

@Composable
private fun DualRoundButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    val haptics = rememberHaptics()
    Box(
        Modifier
            .size(48.dp)
            .pointerInput(Unit) { detectTapGestures(onTap = { FalconHaptics.tap(haptics); onClick() }) }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.38f))
                .border(1.dp, StoryDark.divider, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = StoryDark.text)
        }
    }
}

@Composable
private fun DualBadge(modifier: Modifier, text: String) {
    Row(
        modifier
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f))
            .border(1.dp, StoryDark.divider, CircleShape)
            .height(30.dp)
            .padding(horizontal = 12.dp)
            .semantics { contentDescription = text },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        StoryDualCameraGlyph(12.dp, 16.dp, StoryDark.gold)
        Spacer(Modifier.width(7.dp))
        // Same font-scale cap as the capture hint.
        CapFontScale(1.24f) {
            Text(
                text,
                color = StoryDark.text,
                autoSize = shrink(13.sp, 0.7f),
                maxLines = 1,
                style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

@Composable
private fun DualShutter(modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    val label = stringResource(R.string.stories_dual_shutter)
    // The detector below outlives recompositions; it calls the latest onClick, so a tap shoots with
    // the bubble's current centre.
    val click by rememberUpdatedState(onClick)
    Box(
        modifier
            .size(80.dp)
            .alpha(if (enabled) 1f else 0.35f)
            .pointerInput(enabled) { detectTapGestures(onTap = { if (enabled) click() }) }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Brand-gradient ring with a solid white core.
        Canvas(Modifier.size(74.dp)) {
            val stroke = 4.dp.toPx()
            // With a 74 dp canvas and a 4 dp stroke the ring radius is (74 − 4) / 2 = 35 dp, so
            // the stroke's outer edge touches the canvas edge.
            val ringRadius = (size.minDimension - stroke) / 2f
            drawCircle(brush = StoryDark.accentGradient, radius = ringRadius, style = Stroke(stroke))
            // The core radius is 35 − 2 − 8 = 25 dp, leaving an 8 dp dark gap inside the ring's
            // inner edge at 33 dp.
            drawCircle(color = Color.White, radius = ringRadius - stroke / 2f - 8.dp.toPx())
        }
    }
}
