/*
 * Compose building blocks for the call screens: a WebRTC video surface, a screen-capture consent
 * launcher, a scope that makes system-bar icons light, a timed screen-share notice and two
 * group-call icons. VideoSurface ties a renderer's life to the composition. The factory attaches
 * the renderer to the track as a sink, and onRelease detaches and releases it. ScreenShareConsent
 * launches the system consent activity only after request turns true and claim() agrees, then
 * passes the resulting intent or null to onResult. DarkCallBars and the private activity()
 * extension work together to find the hosting window.
 */
package org.lorvavex.app.calls

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** Draws [track] into a WebRTC surface; the surface is released when it leaves the screen. */
@Composable
fun VideoSurface(track: VideoTrack, egl: EglBase.Context, modifier: Modifier = Modifier, mirror: Boolean = false) {
    // The factory runs once for each view instance, while update runs again on recomposition. So a
    // change to mirror reaches an existing renderer, but the track and the EGL context are bound
    // only at creation.
    AndroidView(
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                // init must come before the renderer is used or added as a sink; null means no
                // renderer-events listener is attached.
                init(egl, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                // The sink is added here and removed in onRelease, so the track feeds this
                // renderer only while the view exists.
                track.addSink(this)
            }
        },
        update = { it.setMirror(mirror) },
        onRelease = {
            track.removeSink(it)
            it.release()
        },
        modifier = modifier,
    )
}

/**
 * Asks the system for screen-capture consent when [request] is up and this window [claim]s it
 * (one window per request); the result intent, or null when refused, goes to [onResult].
 */
@Composable
fun ScreenShareConsent(request: Boolean, claim: () -> Boolean, onResult: (Intent?) -> Unit) {
    val context = LocalContext.current
    // The launcher is registered on every composition, not only when consent is wanted. Any result
    // code other than RESULT_OK, including a cancelled dialog, is reported as null.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onResult(if (result.resultCode == Activity.RESULT_OK) result.data else null)
    }
    // The effect is keyed on request, so it runs again only when request changes. If request stays
    // true, the consent screen is not launched a second time.
    LaunchedEffect(request) {
        // claim() is called only after request is true, so a window whose claim returns false
        // never shows the consent screen.
        if (!request || !claim()) return@LaunchedEffect
        val manager = context.getSystemService(MediaProjectionManager::class.java)
        // A missing MediaProjectionManager is reported the same way as a refusal, with
        // onResult(null).
        if (manager == null) onResult(null) else launcher.launch(manager.createScreenCaptureIntent())
    }
}

/** The call screens are dark: light status and navigation bar icons while they show. */
@Composable
fun DarkCallBars() {
    val view = LocalView.current
    // The effect is keyed on the view, so it runs once for each view and is disposed when it
    // leaves the composition or the view changes.
    DisposableEffect(view) {
        // activity() unwraps ContextWrapper layers, so a themed or wrapped context still reaches
        // the Activity's window. With no Activity, the controller stays null.
        val window = view.context.activity()?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // Without a window there is nothing to change, so the effect disposes as a no-op.
        if (controller == null) return@DisposableEffect onDispose {}
        // The current flags are read before they are overwritten and handed, with the controller,
        // to SystemBarsDisposable, which is what the effect returns for its disposal.
        val result = SystemBarsDisposable(controller, controller.isAppearanceLightStatusBars, controller.isAppearanceLightNavigationBars)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        result
    }
}

/** A screen-share message ([notice] is its string), shown for a few seconds or until tapped. */
@Composable
fun ScreenShareNotice(notice: Int?, onDismiss: () -> Unit) {
    // A null notice composes nothing and starts no timer.
    if (notice == null) return
    // The timer is keyed on notice. A different notice restarts the 4-second countdown, and if the
    // notice goes away early the coroutine is cancelled before onDismiss runs.
    LaunchedEffect(notice) {
        delay(4_000)
        onDismiss()
    }
    // The box spans the width and sits above the navigation bar, placing the message at the bottom
    // centre.
    Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
        Text(
            stringResource(notice),
            color = Color.White,
            modifier = Modifier.background(Color(0xE6303840), RoundedCornerShape(12.dp))
                .clickable(onClick = onDismiss).padding(horizontal = 16.dp, vertical = 10.dp).testTag("screenshare.notice"),
        )
    }
}

@Composable
fun GroupCallMinimizeIcon() {
    Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.groupcall_a11y_minimize), tint = Color.White)
}

@Composable
fun GroupCallLeaveIcon() {
    Icon(Icons.Filled.CallEnd, stringResource(R.string.groupcall_leave), tint = Color.White)
}

/**
 * The extension walks down baseContext until it reaches an Activity. For example, an Activity
 * wrapped once in a ContextWrapper resolves in two steps. Any context that is neither an Activity
 * nor a wrapper yields null.
 */
private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}
