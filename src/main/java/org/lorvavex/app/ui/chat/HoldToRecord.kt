package org.lorvavex.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp

const val HOLD_DELAY_MS = 300L
const val CANCEL_DISTANCE_DP = 80f
const val LOCK_DISTANCE_DP = 70f
const val START_GRACE_MS = 500L

// Gesto único de tap o manteniendo: [onShortTap] al soltar rápido; pasados
// HOLD_DELAY_MS [onHoldStart] y, manteniendo, [onHoldDrag] con el desplazamiento
// total. Arrastrar hacia arriba LOCK_DISTANCE_DP dispara [onLock].
fun Modifier.holdToRecord(
    onShortTap: () -> Unit,
    onHoldStart: () -> Unit,
    onHoldRelease: () -> Unit,
    onHoldDrag: (totalX: Float, totalY: Float) -> Unit,
    onLock: () -> Unit,
    enabled: Boolean = true
): Modifier = composed {
    // The handler is remembered once, so it reads callbacks through these states to call the
    // latest lambdas.
    val onShortTap by rememberUpdatedState(onShortTap)
    val onHoldStart by rememberUpdatedState(onHoldStart)
    val onHoldRelease by rememberUpdatedState(onHoldRelease)
    val onHoldDrag by rememberUpdatedState(onHoldDrag)
    val onLock by rememberUpdatedState(onLock)
    // Sin enabled no anclamos pointerInput
    if (!enabled) return@composed Modifier
    val holdHandler = remember {
        PointerInputEventHandler {
            val lockPx = LOCK_DISTANCE_DP.dp.toPx()
            awaitEachGesture {
                // Accepts a down that a child already consumed.
                val down = awaitFirstDown(requireUnconsumed = false)
                down.consume()
                // Null without a cancellation means the pointer was still down after
                // HOLD_DELAY_MS, so it counts as a hold.
                var cancelled = false
                val releasedInTime = withTimeoutOrNull(HOLD_DELAY_MS) {
                    waitForUpOrCancellation().also { if (it == null) cancelled = true }
                }
                if (cancelled) return@awaitEachGesture
                if (releasedInTime != null) {
                    // Tap rápido
                    onShortTap(); return@awaitEachGesture
                }
                // El usuario mantiene
                onHoldStart()
                var totalX = 0f
                var totalY = 0f
                while (true) {
                    val event = awaitPointerEvent()
                    // If the tracked pointer vanishes from the event, the hold ends as a release.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    val pos = change.positionChange()
                    totalX += pos.x
                    totalY += pos.y
                    change.consume()
                    onHoldDrag(totalX, totalY)
                    // Screen y grows downward, so dragging up makes totalY negative; at density 3,
                    // lock fires once it reaches -210 px. Locking ends the gesture without
                    // onHoldRelease.
                    if (-totalY >= lockPx) { onLock(); return@awaitEachGesture }
                }
                // Soltó o se perdió el puntero: solo se notifica el fin.
                onHoldRelease()
            }
        }
    }
    // The Unit key keeps the gesture from restarting on recomposition.
    pointerInput(Unit, holdHandler)
}
