package org.lorvavex.app.calls

import android.util.Log
import org.webrtc.CameraVideoCapturer

/** Итог переключения камеры: запоминает, фронтальная ли она теперь; ошибку только логирует. */
class SwitchCameraHandler(private val media: CallMedia) : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
        // Only a completed switch updates the front-camera state; on error it keeps its previous
        // value.
        media._frontCamera.value = isFrontCamera
    }

    override fun onCameraSwitchError(error: String?) {
        Log.w("CallMedia", "камера не переключилась: $error")
    }
}
