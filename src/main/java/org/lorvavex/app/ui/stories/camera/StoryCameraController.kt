package org.lorvavex.app.ui.stories.camera

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.lorvavex.app.media.StoryFiles

/** Awaits a CameraX future on the main thread; a failed future gives null. */
internal suspend fun <T> ListenableFuture<T>.awaitOrNull(context: Context): T? = suspendCancellableCoroutine { c ->
    addListener({ c.resume(runCatching { get() }.getOrNull()) }, ContextCompat.getMainExecutor(context))
}

/**
 * The story camera (CameraX): one lens at a time into a [PreviewView], photo capture, flip, tap to
 * focus and pinch zoom. [available] turns false when no camera can be bound.
 */
class StoryCameraController(private val context: Context, private val owner: LifecycleOwner) {
    var available by mutableStateOf(true)
        private set
    var front by mutableStateOf(false)
        private set
    var zoom by mutableStateOf(1f)
        private set
    private var preview: PreviewView? = null
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private val capture = ImageCapture.Builder().build()

    fun attach(view: PreviewView) { preview = view }

    /** (Re)binds preview and capture to the current lens. */
    suspend fun bind() {
        val view = preview ?: return
        // Without a camera system (no device, or CameraX fails to start) nothing is bound and [available] turns false.
        val p = provider ?: runCatching { ProcessCameraProvider.getInstance(context) }.getOrNull()?.awaitOrNull(context)?.also { provider = it }
        camera = p?.let {
            runCatching {
                it.unbindAll()
                val use = Preview.Builder().build().also { u -> u.surfaceProvider = view.surfaceProvider }
                val lens = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                it.bindToLifecycle(owner, lens, use, capture)
            }.getOrNull()
        }
        available = camera != null
    }

    /** Switches the lens; the screen rebinds when [front] changes. */
    fun flip() { front = !front; zoom = 1f }

    fun focus(view: PreviewView, x: Float, y: Float) {
        val point = view.meteringPointFactory.createPoint(x, y)
        camera?.cameraControl?.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
    }

    fun zoomTo(ratio: Float) {
        val state = camera?.cameraInfo?.zoomState?.value ?: return
        zoom = ratio.coerceIn(state.minZoomRatio, state.maxZoomRatio)
        camera?.cameraControl?.setZoomRatio(zoom)
    }

    /** Takes a photo into a story file; null when nothing is bound or the capture fails. */
    suspend fun takePhoto(): File? {
        if (camera == null) return null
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
        return if (ok) file else { file.delete(); null }
    }

    fun release() {
        runCatching { provider?.unbindAll() }
        camera = null
    }
}
