package org.lorvavex.app.ui.media

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import kotlinx.coroutines.launch
import org.lorvavex.app.FalconApp
import org.lorvavex.app.calls.CallState
import org.lorvavex.app.data.AppContainer

/** Shared `USAGE_MEDIA` attributes for media playback. */
@OptIn(UnstableApi::class)
fun mediaAudioAttributes(): AudioAttributes =
    AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build()

/**
 * Pause whenever the player surface leaves the user's field of view:
 *  - the host activity stops (ON_STOP);
 *  - the app UI goes from visible to hidden;
 *  - an in-app call enters any ringing/connecting/connected state.
 */
@Composable
fun PauseWhenUnseen(
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    onPause: () -> Unit,
) {
    // Lets the long-running effects call the latest onPause without restarting them.
    val pause = rememberUpdatedState(onPause)

    // Registered before the early return below, so ON_STOP still pauses when no app container
    // exists.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP, lifecycleOwner) { pause.value() }

    val context = LocalContext.current
    val app = remember(context) { containerOf(context) } ?: return
    LaunchedEffect(app) {
        launch {
            // Seeding with the current value means only a visible-to-hidden change pauses, so
            // starting collection while already hidden does not pause.
            var wasVisible = app.uiVisible.value
            app.uiVisible.collect { visible ->
                if (wasVisible && !visible) pause.value()
                wasVisible = visible
            }
        }
        // Each collector runs in its own child coroutine, so neither flow's collection blocks the
        // other.
        launch {
            // Only the change from Idle or Ended into a busy state pauses. Moving between busy
            // states, such as ringing to connected, does not pause again, so playback the user
            // resumes mid-call keeps going.
            var wasBusy = app.calls.state.value.isBusy
            app.calls.state.collect { state ->
                if (state.isBusy && !wasBusy) pause.value()
                wasBusy = state.isBusy
            }
        }
    }
}

/** Whether an in-app call is currently shown or running. */
fun callInProgress(context: Context): Boolean =
    containerOf(context)?.calls?.state?.value?.isBusy == true

/** Ringing / connecting / in-progress — anything past Idle or Ended. */
private val CallState.isBusy: Boolean
    get() = this !is CallState.Idle && this !is CallState.Ended

/** [Context] → app container, or null when not running under FalconApp. */
private fun containerOf(context: Context): AppContainer? =
    runCatching { (context.applicationContext as? FalconApp)?.container }.getOrNull()
