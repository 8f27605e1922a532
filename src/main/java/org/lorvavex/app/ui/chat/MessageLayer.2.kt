package org.lorvavex.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private const val AppearMs = 130
private const val DisappearMs = 150
private const val ScrimAlpha = 0.34f

@Composable
fun MessageLayer(
    request: MessageMenuRequest,

    onClose: (Boolean) -> Unit,
    onEmoji: (String) -> Unit,
    setEmojiPickerAllowsAny: (Boolean) -> Unit,
    onReply: (Message) -> Unit,
    onForward: (Message) -> Unit,
    onEdit: (Message) -> Unit,
    onDelete: (Message) -> Unit,
    onReverseToggle: (Message) -> Unit,
    onAction: (MessageMenuAction) -> Unit,
    onMenuItem: (MessageMenuItem) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val feedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val anchorRect = remember(request.anchorRect, density) {
        request.anchorRect.toLayerRectForContext(context)
    }
    val anchorShape = remember(context, request.anchorShape) {
        request.anchorShape.toShapeContext(context)
    }
    // At density 2.75 this is 495 px; the 320 dp maximum below is 880 px. Both are recomputed only
    // when density changes.
    val messageMinWidthPx = remember(density) { with(density) { 180.dp.toPx() } }
    val messageMaxWidthPx = remember(density) { with(density) { 320.dp.toPx() } }
    // Read once for the life of this layer, not on every recomposition.
    val statusBarTopPx = remember { context.statusBarHeightPx() }
    val appear = remember { Animatable(0f) }
    var closing by remember { mutableStateOf(false) }
    var layout by remember { mutableStateOf<LayerLayout?>(null) }
    // Keyed on the message id, so the local pick resets to the request's value when another
    // message opens the layer.
    var selectedEmojiForMessage by remember(request.message.id) {
        mutableStateOf(request.selectedEmoji.orEmpty())
    }

    // Fades the layer out, then reports. The closing guard makes repeated calls report onClose
    // only once.
    fun close(acted: Boolean) {
        if (closing) return
        closing = true
        scope.launch {
            appear.animateTo(
                targetValue = 0f,
                animationSpec = tween(durationMillis = DisappearMs)
            )
            onClose(acted)
        }
    }

    // Closes at once, without the fade-out
    fun dismiss() {
        if (!closing) {
            closing = true
            onClose(false)
        }
    }

    fun pickEmoji(emoji: String) {
        if (closing) return
        feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // Set before the fade-out starts, so the preview shows the new pick while the layer fades.
        selectedEmojiForMessage = emoji
        onEmoji(emoji)
        close(true)
    }

    if (request.emojiPickerRequested && request.emojis.isNotEmpty()) {
        EmojiPickerLayer(
            visible = true,
            bubbleRect = anchorRect,
            overlayOutgoing = anchorShape == MessageShape.Outgoing,
            selectedEmoji = selectedEmojiForMessage,
            onAllEmojisMenuVisibleChange = setEmojiPickerAllowsAny,
            onPick = ::pickEmoji,
            onRequestRefresh = { scope.launch { layout = measureHistoryLayout() } },
            onDismiss = ::dismiss
        )
    }

    // Restarts when closing flips. If closing starts during the fade-in, the running fade-in is
    // cancelled and close() fades out from the current value rather than from 1.
    LaunchedEffect(closing) {
        if (!closing) {
            appear.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = AppearMs, easing = StaticEasing)
            )
        }
    }

    // Disabled once closing, so back presses during the fade-out are not taken by this layer.
    BackHandler(enabled = !closing, onBack = ::dismiss)

    Box(modifier = Modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = ::dismiss
                )
        ) {
            // The scrim fades with the layer: halfway through, its alpha is 0.34 × 0.5 = 0.17.
            val scrimAlpha = ScrimAlpha * appear.value
            // No cut-out while the emoji picker is requested or before the first layout is
            // measured; the whole screen is dimmed then.
            val radius = if (request.emojiPickerRequested) null else request.anchorShape.corner(this)
            val visible = layout?.visible
            if (radius != null && visible != null) {
                // Even-odd fill leaves the visible message uncovered by the scrim
                val path = Path()
                path.fillType = PathFillType.EvenOdd
                path.addRect(Rect(Offset.Zero, size))
                path.addRoundRect(
                    RoundRect(
                        visible.left,
                        visible.top,
                        visible.right,
                        visible.bottom,
                        CornerRadius(radius, radius)
                    )
                )
                drawPath(path, Color.Black.copy(alpha = scrimAlpha))
            } else {
                drawRect(Color.Black.copy(alpha = scrimAlpha))
            }
        }

        SubcomposeLayout(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
        ) { constraints ->
            val overlayConstraints = Constraints(
                maxWidth = constraints.maxWidth,
                maxHeight = constraints.maxHeight
            )
            // single() throws unless this slot emits exactly one layout node, so each branch must
            // emit exactly one.
            val menuPlaceable = subcompose(LayerMenu) {
                if (request.mode == MessageMenuMode.Actions) {
                    RadialActionMenu(
                        expanded = !closing,
                        mirrored = false,
                        setEmojiPickerRequested = { requested ->
                            if (requested) {
                                // Asking for the picker goes out as an action and keeps the layer
                                // open; turning it off dismisses.
                                onAction(MessageMenuAction.Emoji)
                            } else {
                                dismiss()
                            }
                        },
                        onDismiss = ::dismiss,
                        onAction = { action ->
                            if (!closing) {
                                // With TestActions on, the Testing action only dismisses and is
                                // never passed to onAction.
                                if (TestActions && action == MessageMenuAction.Testing) {
                                    dismiss()
                                } else {
                                    // Every guarded callback reports first and then fades out. The
                                    // closing check drops taps that land during the fade-out.
                                    onAction(action)
                                    close(true)
                                }
                            }
                        },
                    )
                } else {
                    MessageActionSelector(
                        items = request.menuItems.ifEmpty {
                            if (TestActions) MessageMenuItems else defaultMessageMenuItems(
                                includeTestingActions = false
                            )
                        },
                        menuRequestEmojis = request.emojis,
                        menuSelectedEmoji = selectedEmojiForMessage,
                        emojiRequestedFromMenu = request.emojiPickerRequested,
                        onEmoji = ::pickEmoji,
                        onClose = ::dismiss,
                        onItem = { item ->
                            if (!closing) {
                                onMenuItem(item)
                                close(true)
                            }
                        },
                    )
                }
            }.single().measure(overlayConstraints)
            subcompose(LayerHistory) {
                if (request.showHistory) MessageHistoryPanel(
                        overlayMenuRect = layout?.menu,
                        onReply = { if (!closing) { onReply(request.message); close(true) } },
                        onForward = { if (!closing) { onForward(request.message); close(true) } },
                        onEdit = if (request.showEdit) {
                            {
                                if (!closing) {
                                    onEdit(request.message)
                                    close(true)
                                }
                            }
                        } else null,
                        onDelete = { if (!closing) { onDelete(request.message); close(true) } },
                        onReverse = if (request.showReverse) {
                            {
                                if (!closing) {
                                    onReverseToggle(request.message)
                                    close(true)
                                }
                            }
                        } else null
                    )
            }.single().measure(overlayConstraints)
            // Kept in state because the scrim cut-out and the history panel's overlayMenuRect also
            // read it.
            layout = measureLayout(
                context = context,
                anchorRect = anchorRect,
                anchorShape = anchorShape,
                menu = menuPlaceable,
                overlayConstraints = overlayConstraints,
                statusBarTopPx = statusBarTopPx,
                messageMinWidthPx = messageMinWidthPx,
                messageMaxWidthPx = messageMaxWidthPx
            )
            layout?.let { resolved ->
                layout(overlayConstraints.maxWidth, overlayConstraints.maxHeight) {
                    // Placement takes the current appear progress, so the menu moves in step with
                    // the fade.
                    placeMenu(menuPlaceable, resolved, appear.value)
                    subcompose(LayerMessagePreview) {
                        // The preview appears only in Actions mode.
                        if (request.mode == MessageMenuMode.Actions) MessageMenuPreview(
                            message = request.message, selectedContact = request.selectedContact,
                            selectedContactActivity = request.selectedContactActivity,
                            personalMeStatuses = request.personalMeStatuses,
                            showPersonalMeStatuses = request.showPersonalMeStatuses,
                            selectedEmoji = selectedEmojiForMessage,
                            now = request.now, newMessageIds = request.newMessageIds,
                            resolver = request.resolver, wallpaper = request.wallpaper,
                            cornerRadius = request.anchorShape.corner(this),
                            modifier = Modifier.placeAtMeasuredSize(
                                rect = resolved.displayedAnchor,
                                alpha = 1f, liftPx = 0.dp,
                            ),
                        )
                    }.forEach { preview -> preview.measure(overlayConstraints).place(0, 0) }
                }
            }
        }
    }
}
