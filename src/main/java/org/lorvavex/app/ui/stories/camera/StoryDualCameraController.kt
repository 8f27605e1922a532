/*
 * Drives the front and back cameras for a dual story, showing a main frame and a bubble frame.
 * attach fetches the camera provider in the background and chooses Live when the provider lists
 * concurrent camera combinations, otherwise Sequential. It then binds and sets state to Ready or
 * Unavailable. bind rebuilds both ImageCapture use cases on every call, so capture and take always
 * use the pair bound last. In Sequential mode, capture rebinds the other lens into the bubble for
 * the second shot, then binds the main lens again. attach must run before swap or capture can bind
 * anything, and release unbinds everything.
 */
package org.lorvavex.app.ui.stories.camera

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.lorvavex.app.media.StoryFiles

/**
 * Front and back camera together for the dual story. [Mode.Live] runs both lenses at once where the
 * device allows concurrent cameras; [Mode.Sequential] shoots the main lens, then the other. With no
 * camera at all the state becomes [State.Unavailable].
 */
class StoryDualCameraController(private val context: Context, private val scope: CoroutineScope) {
    enum class State { Starting, Ready, Unavailable }
    enum class Mode { Live, Sequential }

    /** The two captures; [mainIsFront] tells which lens the main frame came from. */
    data class Shot(val main: File, val bubble: File, val mainIsFront: Boolean)

    var state by mutableStateOf(State.Starting)
        private set
    var mode by mutableStateOf(Mode.Live)
        private set
    var awaitingSecond by mutableStateOf(false)
        private set
    /**
     * False puts the back lens in the main frame first; swap flips it, and bind and capture read
     * it to pick each lens.
     */
    private var mainIsFront = false
    private var owner: LifecycleOwner? = null
    private var views: Pair<PreviewView, PreviewView>? = null
    private var provider: ProcessCameraProvider? = null
    /**
     * A starting value only; every bind replaces both captures with the ones it actually binds.
     */
    private var mainCapture = ImageCapture.Builder().build()
    private var bubbleCapture = ImageCapture.Builder().build()

    fun attach(owner: LifecycleOwner, main: PreviewView, bubble: PreviewView) {
        this.owner = owner
        views = main to bubble
        scope.launch {
            provider = runCatching { ProcessCameraProvider.getInstance(context) }.getOrNull()?.awaitOrNull(context)
            val p = provider
            // A query that throws counts as false, so the mode falls back to Sequential.
            mode = if (p != null && runCatching { p.availableConcurrentCameraInfos.isNotEmpty() }.getOrDefault(false)) Mode.Live else Mode.Sequential
            // The && stops bind from running when no provider was obtained.
            state = if (p != null && bind()) State.Ready else State.Unavailable
        }
    }

    private fun lens(front: Boolean) = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

    // Binds the lenses for the current mode; false when CameraX refuses.
    private fun bind(second: Boolean = false): Boolean {
        val p = provider ?: return false
        val (main, bubble) = views ?: return false
        val lifecycle = owner ?: return false
        // Fresh use cases are made before unbinding, so the fields and the bound session always
        // match once bind returns.
        mainCapture = ImageCapture.Builder().build()
        bubbleCapture = ImageCapture.Builder().build()
        return runCatching {
            // Clears the previous binding, whether it was concurrent or single-lens, before the
            // new one is attached.
            p.unbindAll()
            if (mode == Mode.Live) {
                fun config(front: Boolean, view: PreviewView, capture: ImageCapture) = ConcurrentCamera.SingleCameraConfig(
                    lens(front),
                    UseCaseGroup.Builder().addUseCase(Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider })
                        .addUseCase(capture).build(),
                    lifecycle,
                )
                // The two lenses are always opposite. For example, with mainIsFront false, the
                // back lens feeds the main view and mainCapture, and the front lens feeds the
                // bubble and bubbleCapture.
                p.bindToLifecycle(listOf(config(mainIsFront, main, mainCapture), config(!mainIsFront, bubble, bubbleCapture)))
            } else {
                // One lens at a time: the main lens, or for the second shot the other one into the bubble.
                val view = if (second) bubble else main
                val capture = if (second) bubbleCapture else mainCapture
                val use = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
                // For the second shot the lens is flipped: with mainIsFront true, the back lens
                // goes into the bubble view and bubbleCapture.
                p.bindToLifecycle(lifecycle, lens(if (second) !mainIsFront else mainIsFront), use, capture)
            }
            // Any exception thrown by the preview setup or by CameraX binding becomes false.
            true
        }.getOrDefault(false)
    }

    fun swap() {
        // Ignored until the cameras are ready, and while a sequential second shot holds the bubble
        // lens.
        if (state != State.Ready || awaitingSecond) return
        mainIsFront = !mainIsFront
        // A failed rebind leaves no usable camera, so the controller reports Unavailable.
        if (!bind()) state = State.Unavailable
    }

    /** Both frames, or null when a capture fails. */
    suspend fun capture(): Shot? {
        // If the main frame fails, nothing has been written for the bubble, so there is nothing to
        // clean up.
        val main = take(mainCapture) ?: return null
        val bubble = if (mode == Mode.Live) take(bubbleCapture) else {
            // Blocks swap while the lenses are switched and lets the UI show that a second frame
            // is pending.
            awaitingSecond = true
            // The bind result is kept so that a refused rebind skips the shot, while the main lens
            // is still rebound afterwards.
            val ok = bind(second = true)
            // Give the other lens a moment to settle its exposure.
            delay(600)
            (if (ok) take(bubbleCapture) else null).also { awaitingSecond = false; bind() }
        }
        // Deletes the already saved main frame so a half-finished pair leaves no file behind.
        if (bubble == null) { StoryFiles.remove(main.path); return null }
        return Shot(main, bubble, mainIsFront)
    }

    /**
     * Creates a new story file and suspends until CameraX reports on the main executor whether the
     * picture was written.
     */
    private suspend fun take(capture: ImageCapture): File? {
        val file = StoryFiles.new(context, "jpg")
        val ok = suspendCancellableCoroutine { c ->
            capture.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).build(),
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) = c.resume(true)
                    override fun onError(exception: ImageCaptureException) = c.resume(false)
                },
            )
        }
        // A failed capture deletes its file and returns null.
        return if (ok) file else { file.delete(); null }
    }

    /**
     * Errors are swallowed. Before attach has obtained a provider, this does nothing.
     */
    fun release() {
        runCatching { provider?.unbindAll() }
    }
}
