/*
 * Keeps the call quality choices in a StateFlow that is backed by SharedPreferences. It also works
 * out send limits by combining those choices with the limits of the device camera. Each setter
 * hands a copy function to update, which saves every field and then publishes the new state.
 * sendCap joins the wanted height and fps with the camera's limits, and rungs passes that cap on
 * to VideoLadder. The single shared instance comes from of.
 */
package org.lorvavex.app.design

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Настройки качества звонка, хранятся в SharedPreferences. Из них же считается sendCap,
 * рамка для отправки своего видео.
 */
class CallQualitySettings private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
    private val abilities: CameraAbilities.Abilities = CameraAbilities.of(context)

    /**
     * read() runs inside this initializer, so prefs must stay declared above it. Property
     * initializers run from top to bottom, so if prefs were moved below, it would not yet be set
     * when read() uses it.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<CallQualityState> = _state.asStateFlow()

    fun setMyCamera(value: VideoQuality) = update { it.copy(myCamera = value) }
    fun setOthersVideo(value: VideoQuality) = update { it.copy(othersVideo = value) }
    fun setFrameRate(value: FrameRateChoice) = update { it.copy(frameRate = value) }
    fun setDataSaver(value: Boolean) = update { it.copy(dataSaver = value) }
    fun setAutoReduce(value: Boolean) = update { it.copy(autoReduce = value) }

    /** Что предлагать в переключателе "моя камера", с потолком по аппарату. */
    val cameraChoices: List<VideoQuality>
        get() = VideoQuality.entries.filter { it == VideoQuality.Auto || it.height <= abilities.maxHeight }

    /**
     * Fps60 is offered only when the camera reports 60 fps support; every other choice is always
     * offered.
     */
    val frameChoices: List<FrameRateChoice>
        get() = FrameRateChoice.entries.filter { it != FrameRateChoice.Fps60 || abilities.supports60 }

    /**
     * Верхняя рамка отправки: высота с потолком по аппарату и не ниже 240, fps по запросу,
     * сжатому в экономии; 60 fps без поддержки аппарата становятся 30.
     */
    fun sendCap(): VideoCap {
        val state = _state.value
        // Example: a wanted height of 1080 on a camera whose maximum is 720 gives 720, and a
        // camera reporting 144 still gives 240.
        val height = minOf(state.wantedHeight, abilities.maxHeight).coerceAtLeast(240)
        // Only a request of 60 or more is changed, and it always becomes 30; a request of 24 stays
        // 24.
        val fps = if (state.wantedFps >= 60 && !abilities.supports60) 30 else state.wantedFps
        return VideoCap(height, fps)
    }

    /** Лестница под этот звонок: высота и fps в рамке sendCap, высота ещё и по запросу askedHeight. */
    fun rungs(askedHeight: Int = 0): List<VideoRung> {
        val cap = sendCap()
        return VideoLadder.rungs(VideoLadder.capHeight(cap.height, askedHeight), cap.fps)
    }

    private fun update(change: (CallQualityState) -> CallQualityState) {
        val next = change(_state.value)
        // When the new state equals the current one, both the preferences write and the emission
        // are skipped.
        if (next == _state.value) return
        // All five keys are written together on every change, so the saved values never mix old
        // fields with new ones.
        prefs.edit {
            putString(KEY_MY_CAMERA, next.myCamera.id)
            putString(KEY_OTHERS, next.othersVideo.id)
            putInt(KEY_FPS, next.frameRate.id)
            putBoolean(KEY_DATA_SAVER, next.dataSaver)
            putBoolean(KEY_AUTO_REDUCE, next.autoReduce)
        }
        _state.value = next
    }

    private fun read() = CallQualityState(
        myCamera = VideoQuality.of(prefs.getString(KEY_MY_CAMERA, null)),
        othersVideo = VideoQuality.of(prefs.getString(KEY_OTHERS, null)),
        frameRate = FrameRateChoice.of(prefs.getInt(KEY_FPS, 0)),
        dataSaver = prefs.getBoolean(KEY_DATA_SAVER, false),
        autoReduce = prefs.getBoolean(KEY_AUTO_REDUCE, true),
    )

    companion object {
        private const val STORE = "call_quality"
        private const val KEY_MY_CAMERA = "myCamera"
        private const val KEY_OTHERS = "othersVideo"
        private const val KEY_FPS = "frameRate"
        private const val KEY_DATA_SAVER = "dataSaver"
        private const val KEY_AUTO_REDUCE = "autoReduce"

        @Volatile
        private var instance: CallQualitySettings? = null

        // The volatile read skips the lock once the instance exists, and the second check inside
        // the lock stops two threads from each building an instance. Passing the application
        // context keeps the singleton from holding on to an Activity.
        fun of(context: Context): CallQualitySettings =
            instance ?: synchronized(this) {
                instance ?: CallQualitySettings(context.applicationContext).also { instance = it }
            }
    }
}
