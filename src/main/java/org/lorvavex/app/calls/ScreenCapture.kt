/*
 * Runs screen sharing: start builds a ScreenCapturerAndroid from the projection permission Intent
 * and a SurfaceTextureHelper on the given EGL context, then feeds frames into the caller's
 * VideoSource at the size from ScreenShareRules.captureSize and 15 fps. The capturer, helper and
 * source fields are set together only after every step succeeds, so a non-null capturer marks a
 * running share, and stop clears all three and turns off the screencast flag. A failed step
 * disposes whatever was already made before returning false. When the system ends the projection,
 * onSystemStop is invoked; the callback itself does not call stop.
 */
package org.lorvavex.app.calls

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.media.projection.MediaProjection
import android.os.Build
import android.util.Log
import android.view.WindowManager
import org.webrtc.EglBase
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

/**
 * Pokaz ekranu przez [ScreenCapturerAndroid], podłączony do podanego [VideoSource].
 * Rozmiar klatki wyznacza [ScreenShareRules.captureSize].
 */
class ScreenCapture(private val context: Context) {
    @Volatile
    private var capturer: ScreenCapturerAndroid? = null
    private var helper: SurfaceTextureHelper? = null
    private var source: VideoSource? = null

    val running: Boolean get() = capturer != null

    /**
     * Zwraca `true`, gdy przechwytywanie wystartowało albo już trwa. Przy błędzie zwalnia to,
     * co zdążyło powstać, i zwraca `false`.
     */
    fun start(permission: Intent, videoSource: VideoSource, egl: EglBase.Context, onSystemStop: () -> Unit): Boolean {
        // A second start while running reports success and ignores the new permission, source and
        // callback.
        if (capturer != null) return true
        val (width, height) = screenBounds()
        val (captureWidth, captureHeight) = ScreenShareRules.captureSize(width, height)
        val candidate = runCatching {
            ScreenCapturerAndroid(
                permission,
                object : MediaProjection.Callback() {
                    // System zakończył projekcję — zgłaszamy to przez [onSystemStop].
                    override fun onStop() {
                        Log.i(TAG, "показ экрана остановила система")
                        onSystemStop()
                    }
                },
            )
        }.onFailure {
            Log.w(TAG, "съёмка экрана не создалась: ${it.message}")
        }.getOrNull() ?: return false
        val surface = runCatching { SurfaceTextureHelper.create("screen-capture", egl) }
            .onFailure { Log.w(TAG, "поверхность для показа не создалась: ${it.message}") }
            .getOrNull()
        // Only the capturer exists at this point, so only it is disposed.
        if (surface == null) {
            runCatching { candidate.dispose() }
            return false
        }
        val initialized = runCatching {
            candidate.initialize(surface, context, videoSource.capturerObserver)
            candidate.startCapture(captureWidth, captureHeight, 15)
        }.onFailure {
            Log.w(TAG, "показ экрана не начался: ${it.message}")
        }
        // Both the capturer and the surface helper are released here; the fields stay null, so
        // running stays false.
        if (initialized.isFailure) {
            runCatching { candidate.dispose() }
            runCatching { surface.dispose() }
            return false
        }
        // Oznacza źródło jako pokaz ekranu.
        runCatching { videoSource.setIsScreencast(true) }
        capturer = candidate
        helper = surface
        source = videoSource
        Log.i(TAG, "показ экрана начат, кадр ${captureWidth}×$captureHeight")
        return true
    }

    fun stop() {
        val running = capturer ?: return
        // Cleared first, so running reads false at once and a repeated stop returns early at the
        // line above.
        capturer = null
        runCatching { running.stopCapture() }
        runCatching { running.dispose() }
        runCatching { helper?.dispose() }
        helper = null
        runCatching { source?.setIsScreencast(false) }
        source = null
        Log.i(TAG, "показ экрана прекращён")
    }

    /**
     * Rozmiar ekranu do przechwytywania: na Androidzie 11+ granice maksymalnego okna,
     * w przeciwnym razie [android.util.DisplayMetrics] zasobów systemowych.
     */
    private fun screenBounds(): Pair<Int, Int> {
        // maximumWindowMetrics needs API 30; a missing service or empty bounds falls through to
        // the system display metrics.
        if (Build.VERSION.SDK_INT >= 30) {
            val bounds = runCatching { context.getSystemService(WindowManager::class.java)?.maximumWindowMetrics?.bounds }.getOrNull()
            if (bounds != null && bounds.width() > 0 && bounds.height() > 0) return bounds.width() to bounds.height()
        }
        val metrics = Resources.getSystem().displayMetrics
        return metrics.widthPixels to metrics.heightPixels
    }

    private companion object {
        const val TAG = "ScreenShare"
    }
}
