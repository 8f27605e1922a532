package org.lorvavex.app.calls

import android.util.Log

import org.webrtc.CameraVideoCapturer

/**
 * Итог переключения камеры: при успехе запоминает, фронтальная ли камера,
 * при ошибке пишет её в лог.
 */
internal class GroupCallCameraSwitchHandler(private val media: GroupCallMedia) : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(front: Boolean) {
        // The side changes only after a successful switch. On error the previous value stays.
        media._frontCamera.value = front
    }

    override fun onCameraSwitchError(message: String) {
        Log.w("GroupCallMedia", "камера не переключилась: $message")
    }
}
