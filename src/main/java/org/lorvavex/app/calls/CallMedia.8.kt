package org.lorvavex.app.calls

import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.lorvavex.app.R
import org.lorvavex.app.data.SocketClient
import org.lorvavex.app.design.CallQualitySettings
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class CallMedia(
    private val context: Context,
    private val socket: SocketClient,
    private val quality: CallQualitySettings,
) : ScreenShareOwner {

    /**
     * SupervisorJob keeps one failed step from cancelling the others that are queued.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Все действия с медиа идут по очереди в одном потоке. */
    private val serial: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    private val screen = ScreenCapture(context, scope, eglContext)

    private var videoSource: VideoSource? = null
    private var localAudio: AudioTrack? = null

    /** Локальный видеотрек: в него идут и камера, и показ экрана. */
    internal var localVideo: VideoTrack? = null
        private set

    /** Захват камеры, экрана сюда не попадает ([ScreenCapture] — отдельная цепочка). */
    private var capturer: VideoCapturer? = null

    /** Была ли включена камера перед началом показа экрана. */
    internal var cameraBeforeScreen = true

    private var peerId: String? = null

    /** Отправлен ли собеседнику запрос качества. */
    private var qualityAnnounced = false

    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)

    private val _muted = MutableStateFlow(false)
    private val _cameraOn = MutableStateFlow(false)
    private val _remoteCameraOn = MutableStateFlow(false)
    private val _remoteScreenOn = MutableStateFlow(false)
    private val _screenOn = MutableStateFlow(false)
    private val _screenRequest = MutableStateFlow(false)
    private val _screenNotice = MutableStateFlow<Int?>(null)

    @Volatile private var screenClaimed = false

    fun setMuted(value: Boolean) {
        scope.launch(serial) {
            // Repeating the current value does nothing, so the track is not switched again and the
            // flow does not change.
            if (_muted.value == value) return@launch
            localAudio?.setEnabled(!value)
            _muted.value = value
        }
    }

    fun toggleCamera() {
        scope.launch(serial) {
            val video = localVideo ?: return@launch
            val turnOn = !_cameraOn.value

            if (!turnOn) {
                // A failure to stop capture is only logged; the camera is still marked off and the
                // preview is still hidden.
                try { capturer?.stopCapture() } catch (t: Throwable) {
                    Log.w(TAG, "камера не остановилась: ${t.message}")
                }
                withContext(Dispatchers.Main.immediate) { hideCameraPreview() }

                // Трек мог смениться, пока шёл переход на главный поток.
                if (localVideo != video) return@launch
            } else {
                withContext(Dispatchers.Main.immediate) { showCameraPreview() }

                // Трек мог смениться, пока шёл переход на главный поток.
                if (localVideo != video) return@launch

                // opened is whatever _cameraOn holds after startCamera returns; an existing
                // capturer is restarted through beginCapture instead.
                val opened = if (capturer == null) {
                    // Камеры ещё не было — открываем её заново.
                    startCamera(); _cameraOn.value
                } else capturer?.let { beginCapture(it) } ?: false

                // On failure this returns before the track or _cameraOn change, so the camera
                // stays reported as off and the peer is not told.
                if (!opened) {
                    withContext(Dispatchers.Main.immediate) { cameraStartFailed() }
                    return@launch
                }
            }

            video.setEnabled(turnOn)
            _cameraOn.value = turnOn
            applyRung()
            peerId?.let { socket.callCamera(it, turnOn) }
        }
    }

    fun switchCamera() {
        scope.launch(serial) {
            if (!_cameraOn.value) return@launch
            (capturer as? CameraVideoCapturer)?.switchCamera(
                object : CameraVideoCapturer.CameraSwitchHandler {
                    override fun onCameraSwitchDone(frontFacing: Boolean) = Unit
                    override fun onCameraSwitchError(error: String?) {
                        Log.w(TAG, "не переключилась: {}")
                    }
                },
            )
        }
    }

    /** Сообщает собеседнику текущее состояние камеры. */
    fun announceCamera() {
        scope.launch(serial) {
            val id = peerId ?: return@launch
            socket.callCamera(id, _cameraOn.value)
        }
    }

    /** Отправляет собеседнику запрос качества, если он уже известен. */
    fun announceQuality() {
        scope.launch(serial) {
            if (peerId == null) return@launch
            // The flag is set only once a peer is known; with no peer it stays false so a later
            // call can still send.
            qualityAnnounced = true
            sendQualityRequest()
        }
    }

    private fun sendQualityRequest() {
        val id = peerId ?: return
        socket.callQuality(id, quality.state.value.receiveCapHeight)
    }

    /** Высота кадра, запрошенная собеседником. */
    fun setAskedHeight(height: Int) {
        scope.launch(serial) { applyAskedHeight(height) }
    }

    /** Собеседник включил или выключил свою камеру. */
    fun setRemoteCamera(on: Boolean) { _remoteCameraOn.value = on }

    /** Собеседник включил или выключил показ экрана. */
    fun setRemoteScreen(on: Boolean) { _remoteScreenOn.value = on }

    /**
     * Просьба показать экран. Если показ уже идёт, он останавливается;
     * иначе запрашивается согласие на захват экрана.
     */
    fun requestScreenShare() {
        // This runs on the caller's thread, not the serial one; a second request acts as a toggle
        // and stops the share.
        if (_screenOn.value) {
            stopScreenShare()
            return
        }
        // Без видеотрека показывать экран некуда.
        if (_localVideoTrack.value == null) {
            _screenNotice.value = R.string.screenshare_failed
            return
        }
        _screenNotice.value = null
        // Cleared before every new prompt so a claim left from an earlier request does not carry
        // over.
        screenClaimed = false
        _screenRequest.value = true
    }

    /**
     * Ответ на запрос согласия: при отказе выводится уведомление,
     * при согласии запускается служба показа экрана.
     */
    fun onScreenPermission(permission: Intent?) {
        _screenRequest.value = false
        screenClaimed = false
        // A null intent means consent was refused.
        if (permission == null) {
            _screenNotice.value = R.string.screenshare_denied
            return
        }
        if (!ScreenShareService.start(context, permission, false)) {
            _screenNotice.value = R.string.screenshare_failed
        }
    }

    /**
     * Запускает показ экрана в локальный видеотрек. Включённая камера
     * перед этим останавливается; если захват экрана не начался,
     * камера возвращается.
     */
    override fun beginScreenShare(permission: Intent) {
        scope.launch(serial) {
            val source = videoSource
            val video = localVideo
            if (source == null || video == null) {
                Log.w(TAG, "показ экрана некуда девать — видеодорожки нет")
                abandonScreen(R.string.screenshare_failed)
                return@launch
            }
            // This is saved before the camera stops, so a failed screen start can bring the camera
            // back.
            cameraBeforeScreen = _cameraOn.value
            if (cameraBeforeScreen) {
                try { capturer?.stopCapture() } catch (t: Throwable) {
                    Log.w(TAG, "камера не остановилась: ${t.message}")
                }
                _cameraOn.value = false
            }
            // The callback runs when capture ends on its own, so the share is torn down as if the
            // user had stopped it.
            val started = screen.start(permission, source, eglContext) {
                stopScreenShare()
            }
            if (!started) {
                if (cameraBeforeScreen) restoreCamera()
                // Cleared after the restore so a later stop of the screen share does not restart
                // the camera.
                cameraBeforeScreen = false
                abandonScreen(R.string.screenshare_failed)
                return@launch
            }
            // The track is enabled even if the camera was off, since screen frames now go into it.
            video.setEnabled(true)
            _screenOn.value = true
            applyRung()
            announceScreen(true)
        }
    }

    /** Показ экрана не удалось запустить: запрос снимается, выводится уведомление. */
    override fun failScreenShare() {
        _screenRequest.value = false
        _screenNotice.value = R.string.screenshare_failed
    }

    private companion object {
        private const val TAG = "CallMedia"
    }
}
