package org.lorvavex.app.ui.qr

import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider

/** CameraX handles for one scanner session, released when the session is disposed. */
internal class CameraBinding {
    var provider: ProcessCameraProvider? = null
    var preview: Preview? = null
    var analysis: ImageAnalysis? = null
    var camera: Camera? = null
    /**
     * Set true at the start of dispose; nothing here sets it back to false.
     */
    var closed = false
}
